package com.fenmemex.mobilecore.form.controls;

import android.content.Context;

/**
 * Command, to be performed on click on the control
 *
 */
public abstract class Behaviour {
    /**
     * Performs the action
     *
     * @param context
     */
    public abstract void performAction(Context context);

}
