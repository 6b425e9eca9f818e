package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.FormFragment;

/**
 * One condition of a form logic statement. init binds it to the form's items; evaluate is asked
 * only when isAvailable reports that the condition can be checked on this form.
 */
public interface Condition
{
    void init(FormFragment form);

    boolean evaluate();

    boolean isAvailable();
}
