package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.controls.Control;

/**
 * Compares the text value of a control with a fixed argument.
 */
public class ControlCompare extends FieldCompare
{
    public ControlCompare(String controlName, String operator, String argument)
    {
        super(controlName, operator, argument);
    }

    @Override
    public boolean isAvailable()
    {
        return formItem instanceof Control;
    }
}
