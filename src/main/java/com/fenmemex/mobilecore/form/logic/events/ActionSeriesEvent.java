/*
 * Base for events that own an action series taken from the form. The init method asks the subclass
 * for the series once, and assign appends each action to it, so init must run before assign.
 */
package com.fenmemex.mobilecore.form.logic.events;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.ActionSeries;
import com.fenmemex.mobilecore.form.logic.LogicalAction;

public abstract class ActionSeriesEvent implements LogicEvent
{
    private ActionSeries actionSeries;

    @Override
    public void init(FormFragment form)
    {
        actionSeries = initActionSeries(form);
    }

    protected abstract ActionSeries initActionSeries(FormFragment form);

    @Override
    public void assign(LogicalAction action)
    {
        // A null series, from a failed lookup or from assign being called before init, silently
        // drops the action.
        if (actionSeries != null)
        {
            actionSeries.add(action);
        }
    }

}
