package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.FormFragment;

/**
 * A condition whose result is fixed when the logic is parsed (transition match, mobile form).
 */
public class ConstantCondition implements Condition
{
    private final boolean value;

    public ConstantCondition(boolean value)
    {
        this.value = value;
    }

    @Override
    public void init(FormFragment form)
    {
    }

    @Override
    public boolean evaluate()
    {
        return value;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }
}
