/*
 * Attaches actions to the series that runs when a named tab is activated or deactivated. The
 * series is found through the tab host that holds that tab.
 */
package com.fenmemex.mobilecore.form.logic.events;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.containers.TabHostContainer;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

public class OnTabActivated extends ActionSeriesEvent
{

    String tabName;
    /**
     * Passed to the host to choose between the activation series and the deactivation series.
     */
    boolean activated;

    public OnTabActivated(String tabName, boolean activated)
    {
        this.tabName = tabName;
        this.activated = activated;
    }

    @Override
    protected ActionSeries initActionSeries(FormFragment form)
    {
        // When no host holds the tab, an error is logged and null is returned, so actions assigned
        // later are dropped.
        TabHostContainer tabHostContainer = form.findTabHostByTab(tabName);
        ActionSeries result;
        if (tabHostContainer != null)
        {
            result = tabHostContainer.getOnTabActivatedActions(tabName, activated);
        }
        else
        {
            result = null;
            Log.e("logic", tabName + " tab not found");
        }

        return result;
    }

}
