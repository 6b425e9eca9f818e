/*
 * Attaches actions to the click series of a named control.
 */
package com.fenmemex.mobilecore.form.logic.events;

import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.controls.ClickableControl;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public class OnControlClickEvent extends FormItemEvent
{
    public OnControlClickEvent(String itemName)
    {
        super(itemName);
    }

    @Override
    protected ActionSeries initActionSeries(FormItem item)
    {
        ActionSeries result;
        // An item that is not a ClickableControl yields null without logging, unlike a missing
        // item. Actions assigned to it are then dropped quietly.
        if (item instanceof ClickableControl)
        {
            result = ((ClickableControl) item).onClickActionSeries;
        }
        else
        {
            result = null;
        }
        return result;
    }
}
