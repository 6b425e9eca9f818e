/*
 * Placeholder condition for an unrecognised name. Its init does nothing and evaluate returns true,
 * while isAvailable logs the name and reports false.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;

public class UnKnownCondition implements Condition
{

    String name;

    public UnKnownCondition(String name)
    {
        this.name = name;
    }

    @Override
    public void init(FormFragment form)
    {

    }

    @Override
    public boolean evaluate()
    {
        return true;
    }

    @Override
    public boolean isAvailable()
    {
        Log.d("logic", name + " unknown condition");
        return false;
    }
}
