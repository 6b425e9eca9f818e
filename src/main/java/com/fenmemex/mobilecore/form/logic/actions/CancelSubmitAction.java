/*
 * Calls cancelSubmit on the form; the base class confirms the form is a TransitionFormFragment
 * before this cast runs.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.TransitionFormFragment;

/**
 * Action to cancel submit process
 */
public class CancelSubmitAction extends TransitionFormAction {

    @Override
    public void safeExecute() {
        ((TransitionFormFragment) getForm()).cancelSubmit();
    }
}
