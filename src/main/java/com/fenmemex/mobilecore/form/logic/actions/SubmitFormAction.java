/*
 * Starts submit on a transition form, guarding against re-entry.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.TransitionFormFragment;

/**
 * Action to start form submit
 */
public class SubmitFormAction extends TransitionFormAction {
    /**
     * Blocks re-entry while submit() runs; if submit leads back into this same action, the nested
     * call does nothing.
     */
    boolean recursionLock = false;

    @Override
    public void safeExecute() {
        if (!recursionLock) {
            recursionLock = true;
            ((TransitionFormFragment) getForm()).submit();
            recursionLock = false;
        }
    }
}
