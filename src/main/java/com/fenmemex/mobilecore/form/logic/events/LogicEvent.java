/*
 * Contract for logic events: init binds the event to a form, and then assign attaches actions to
 * it.
 */
package com.fenmemex.mobilecore.form.logic.events;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.LogicalAction;

public interface LogicEvent
{
    void init(FormFragment form);
    void assign(LogicalAction action);
}
