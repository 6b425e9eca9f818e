/*
 * Lets a whole ConditionalStatement act as one condition of another. init is passed on so that the
 * nested statement binds to the same form, and each evaluate reruns the nested checks.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.ConditionalStatement;

/**
 * A nested rule: true when the conditions of its own statement pass.
 */
public class FieldRuleCondition implements Condition
{
    private final ConditionalStatement statement;

    public FieldRuleCondition(ConditionalStatement statement)
    {
        this.statement = statement;
    }

    @Override
    public void init(FormFragment form)
    {
        statement.init(form);
    }

    @Override
    public boolean evaluate()
    {
        return statement.checkConditions();
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }
}
