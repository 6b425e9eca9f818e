package com.fenmemex.mobilecore.form.logic.actions;

/**
 * Action to set item back color
 */
public class BackColorAction extends ColorAction {
    /**
     * @param color color to set for item
     */
    public BackColorAction(String color) {
        super(color);
    }

    @Override
    public void safeExecute() {
        // color is 0 when the string failed to parse in ColorAction.
        getFormItem().setBackColor(color);
    }

}
