/*
 * Transition-form command that cancels the form it is given when the control is clicked.
 */
package com.fenmemex.mobilecore.form.controls;

import com.fenmemex.mobilecore.form.TransitionFormFragment;

public class CancelBehaviour extends TransitionFormBehavior {

    @Override
    protected void performAction(TransitionFormFragment form) {
        form.cancel();
    }
}
