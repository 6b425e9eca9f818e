package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.FormFragment;

/**
 * Negates another condition; it is available exactly when the wrapped condition is.
 */
public class Not implements Condition
{
    private final Condition condition;

    public Not(Condition condition)
    {
        this.condition = condition;
    }

    @Override
    public void init(FormFragment form)
    {
        condition.init(form);
    }

    @Override
    public boolean evaluate()
    {
        return !condition.evaluate();
    }

    @Override
    public boolean isAvailable()
    {
        return condition.isAvailable();
    }
}
