package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.logic.FormHolder;
import com.fenmemex.mobilecore.form.logic.LogicalAction;

/**
 * Action to call logical action
 */
public class CallAction extends FormHolder implements Action {

    /**
     * safes from action recursion
     */
    boolean recursionLock = false;
    String name;

    /**
     * @param name of the logical action
     */
    public CallAction(String name) {
        this.name = name;
    }

    @Override
    public void execute() {
        // If this same instance is reached again while its target runs, the nested call is skipped
        // silently. Other CallAction instances are not blocked.
        if (!recursionLock) {
            recursionLock = true;
            LogicalAction action = getForm().findCallableAction(name);
            // An unknown name does nothing.
            if (action != null) {
                action.executeStatements();
            }
            recursionLock = false;
        }
    }
}
