/*
 * Attaches actions to the value-change series of an input item.
 */
package com.fenmemex.mobilecore.form.logic.events;

import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public class OnValueChangeEvent extends FormItemEvent
{
    public OnValueChangeEvent(String itemName)
    {
        super(itemName);
    }

    @Override
    protected ActionSeries initActionSeries(FormItem item)
    {
        // The item must implement Inputable, otherwise this cast throws ClassCastException.
        return ((Inputable)item).getOnValueChange();
    }

}
