package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.containers.TabHostContainer;

/**
 * True when the named tab is the current tab of its tab host.
 */
public class IsTabActivatedCondition extends IsTabVisibleCondition
{
    public IsTabActivatedCondition(String tabName)
    {
        super(tabName);
    }

    @Override
    public boolean evaluate()
    {
        return ((TabHostContainer) getFormItem()).isTabActivated(itemName);
    }
}
