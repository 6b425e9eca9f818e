package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.logic.FormItemHolder;

/**
 * True when the named field or control is enabled. The name is given by setFormItemName.
 */
public class IsEnabled extends FormItemHolder implements Condition
{
    @Override
    public boolean evaluate()
    {
        return getFormItem().isEnabled();
    }
}
