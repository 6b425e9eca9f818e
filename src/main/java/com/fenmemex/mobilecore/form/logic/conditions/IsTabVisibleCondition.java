package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.containers.TabHostContainer;
import com.fenmemex.mobilecore.form.logic.FormItemHolder;

/**
 * True when the named tab is shown in its tab host. The held item is the tab host that owns the
 * tab; itemName stays the tab's name.
 */
public class IsTabVisibleCondition extends FormItemHolder implements Condition
{
    public IsTabVisibleCondition(String tabName)
    {
        setFormItemName(tabName);
    }

    @Override
    public void init(FormFragment form)
    {
        formItem = form.findTabHostByTab(itemName);
    }

    @Override
    public boolean evaluate()
    {
        return ((TabHostContainer) getFormItem()).isTabVisible(itemName);
    }
}
