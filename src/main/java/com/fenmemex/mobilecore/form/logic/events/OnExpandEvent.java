/*
 * Attaches actions to a panel's expand or collapse series, with the choice set by the expand flag.
 */
package com.fenmemex.mobilecore.form.logic.events;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.containers.PanelContainer;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public class OnExpandEvent extends ActionSeriesEvent
{

    String itemName;
    /**
     * True selects onExpandActions and false selects onCollapseActions.
     */
    boolean expand;

    public OnExpandEvent(String itemName, boolean expand)
    {
        this.itemName = itemName;
        this.expand = expand;
    }

    @Override
    protected ActionSeries initActionSeries(FormFragment form)
    {
        Object found = form.findFormItem(itemName);
        // This instanceof test covers both a missing item, which is null, and an item that is not
        // a panel. Either case logs a warning and returns null, so the base class drops actions
        // assigned later.
        if (!(found instanceof PanelContainer))
        {
            Log.w("OnExpandEvent", "Form item '" + itemName + "' is missing or not a panel; event skipped");
            return null;
        }
        PanelContainer item = (PanelContainer) found;
        ActionSeries result;
        if (expand)
        {
            result = item.onExpandActions;
        }
        else
        {
            result = item.onCollapseActions;
        }
        return result;
    }

}
