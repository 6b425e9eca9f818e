/*
 * Attaches actions to the focus-gained or focus-lost series of an input item.
 */
package com.fenmemex.mobilecore.form.logic.events;

import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public class OnFocusEvent extends FormItemEvent
{
    /**
     * True selects getOnFocus and false selects getOnLoseFocus.
     */
    boolean gain;
    
    public OnFocusEvent(String itemName, boolean gain)
    {
        super(itemName);
        this.gain = gain;
    }

    @Override
    protected ActionSeries initActionSeries(FormItem item)
    {
        ActionSeries result;
        if (gain)
        {
            // The item must implement Inputable, otherwise this cast throws ClassCastException.
            result = ((Inputable)item).getOnFocus();
        }
        else
        {
            result = ((Inputable) item).getOnLoseFocus();
        }
        return result;
    }

}
