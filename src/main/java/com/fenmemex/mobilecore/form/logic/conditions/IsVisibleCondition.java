package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.logic.FormItemHolder;

/**
 * True when the named field, control or section is shown.
 */
public class IsVisibleCondition extends FormItemHolder implements Condition
{
    public IsVisibleCondition(String itemName)
    {
        setFormItemName(itemName);
    }

    @Override
    public boolean evaluate()
    {
        return getFormItem().isVisible();
    }
}
