/*
 * Base for actions that need a TransitionFormFragment: execute calls safeExecute only when
 * shouldExecute confirms the form type, otherwise it logs the class name, so subclasses can cast
 * getForm() directly.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import android.util.Log;

import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.logic.FormHolder;

/**
 * Action that depends on TransitionForm
 */
public abstract class TransitionFormAction extends FormHolder implements Action {

    @Override
    public void execute() {
        if (shouldExecute()) {
            safeExecute();
        } else {
            Log.e("logic", getClass().getName() + " action cant execute");
        }
    }

    /**
     * Subclasses may override this to add conditions; a null form also fails the instanceof test.
     */
    protected boolean shouldExecute() {
        return getForm() instanceof TransitionFormFragment;
    }

    protected abstract void safeExecute();
}
