/*
 * Placeholder event for an unrecognised name. Its init does nothing, and each assign only logs the
 * name at debug level, so the action is discarded.
 */
package com.fenmemex.mobilecore.form.logic.events;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.LogicalAction;

public class UnKnownEvent implements LogicEvent
{

    String name;

    public UnKnownEvent(String name)
    {
        this.name    = name;
    }

    @Override
    public void init(FormFragment form)
    {
        //do nothing
    }
    
    @Override
    public void assign(LogicalAction action)
    {
        Log.d("logic", name + " unknown event");
    }

}
