/*
 * Sets the target field to a new default FieldValue, reusing the set-value action's init checks
 * and execution path.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.fields.FieldValue;

/**
 * Action to clear attribute
 */
public class ClearFieldValueAction extends SetFieldValueAction {

    public ClearFieldValueAction() {
        super(new FieldValue());
    }

}
