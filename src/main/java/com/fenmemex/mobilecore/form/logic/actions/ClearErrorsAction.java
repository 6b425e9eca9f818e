/*
 * Empties the form's error list through clearErrors; it needs no target item, only the form bound
 * by init.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.logic.FormHolder;

/**
 * Action to clear all validation errors
 */
public class ClearErrorsAction extends FormHolder implements Action {

    public ClearErrorsAction() {
    }

    @Override
    public void execute() {
        getForm().clearErrors();
    }
}
