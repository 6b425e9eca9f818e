package com.fenmemex.mobilecore.form.logic.actions;

/**
 * Action to set item fore color
 */
public class ForeColorAction extends ColorAction {

    /**
     * @param color to set for item
     */
    public ForeColorAction(String color) {
        super(color);
    }

    @Override
    public void safeExecute() {
        // color is 0 when the string failed to parse in ColorAction.
        getFormItem().setForeColor(color);
    }

}
