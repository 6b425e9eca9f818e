package com.fenmemex.mobilecore.form.logic.actions;

/**
 * Action to  handle unknown action case
 */
public class UnKnownAction extends UnSupportedAction {

    /**
     * @param action name of the unknown action
     */
    public UnKnownAction(String action) {
        // The suffix sets this apart from unsupported types in the debug log.
        super(action + " unknown action");
    }
}
