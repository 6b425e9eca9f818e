/*
 * Asks the bound item itself whether it is empty. isAvailable admits only Inputable items and
 * Controls, matching the two casts in evaluate; an item of both kinds answers through Inputable.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.logic.FormItemHolder;

/**
 * True when the named field or control holds no value.
 */
public class IsEmpty extends FormItemHolder implements Condition
{
    public IsEmpty(String itemName)
    {
        setFormItemName(itemName);
    }

    @Override
    public boolean isAvailable()
    {
        return super.isAvailable() && (formItem instanceof Inputable || formItem instanceof Control);
    }

    @Override
    public boolean evaluate()
    {
        if (formItem instanceof Inputable)
        {
            return ((Inputable) formItem).isEmpty();
        }
        return ((Control) formItem).isEmpty();
    }
}
