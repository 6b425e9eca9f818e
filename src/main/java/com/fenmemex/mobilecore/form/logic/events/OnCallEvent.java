/*
 * Registers each assigned action as a callable action on the form that init stored, so init must
 * run before assign.
 */
package com.fenmemex.mobilecore.form.logic.events;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.LogicalAction;

public class OnCallEvent implements LogicEvent
{
    private FormFragment form;

    @Override
    public void init(FormFragment form)
    {
        this.form = form;
    }

    @Override
    public void assign(LogicalAction action)
    {
        form.addCallableAction(action);
    }

}
