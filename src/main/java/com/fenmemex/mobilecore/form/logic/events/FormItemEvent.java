/*
 * Narrows the form-level series lookup to a named form item. The item is found by name, and
 * subclasses pick the series from that item.
 */
package com.fenmemex.mobilecore.form.logic.events;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public abstract class FormItemEvent extends ActionSeriesEvent implements LogicEvent
{

    String itemName;

    public FormItemEvent(String itemName)
    {
        this.itemName = itemName;
    }

    @Override
    protected ActionSeries initActionSeries(FormFragment form)
    {
        FormItem item = form.findFormItem(itemName);
        ActionSeries result;
        // A missing item logs an error and yields null, so later assign calls drop their actions.
        // Subclasses therefore never receive a null item.
        if (item != null)
        {
            result = initActionSeries(item);
        }
        else
        {
            result = null;
            Log.e("logic", itemName + " not found");
        }
        return result;
    }

    protected abstract ActionSeries initActionSeries(FormItem item);

}
