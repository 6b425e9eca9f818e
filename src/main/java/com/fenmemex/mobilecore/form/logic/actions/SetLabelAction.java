package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

/**
 * Action to set new label
 */
public class SetLabelAction extends FormItemAction {

    SubstitutableValue label;
    boolean appendColon;

    /**
     * @param label      - label to set for target control
     * @param appendColon - flag to specify whether append colon to label or not
     */
    public SetLabelAction(String label, boolean appendColon) {
        // The label may contain substitutions, which are resolved on each execution.
        this.label = new SubstitutableValue(label);
        this.appendColon = appendColon;
    }

    @Override
    public void init(FormFragment form) {
        super.init(form);
        label.init(form);
    }

    @Override
    protected void safeExecute() {
        // The colon flag is reapplied on every execution along with the text.
        getFormItem().setDisplayColon(appendColon);
        getFormItem().setDisplay(label.substitute());
    }

}
