package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.logic.FormItemHolder;

/**
 * True when the named field is read-only. The name is given by setFormItemName; only fields
 * qualify.
 */
public class IsReadOnly extends FormItemHolder implements Condition
{
    @Override
    public boolean isAvailable()
    {
        return super.isAvailable() && formItem instanceof Field;
    }

    @Override
    public boolean evaluate()
    {
        return ((Field) getFormItem()).isReadOnly();
    }
}
