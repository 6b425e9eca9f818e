package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.controls.ButtonControl;

/**
 * Action to invoke performClick method on view. 
 * Simulates button clicking from code, for example it executes 'onclick' action. 
 * It is recursion safe
 */
public class ClickButtonAction extends FormItemAction {

    /**
     * safes from action recursion
     */
    boolean recursionLock = false;

    @Override
    protected void safeExecute() {
        // A click whose handler triggers this same action again is ignored instead of recursing.
        // The flag is per instance.
        if (!recursionLock) {
            recursionLock = true;
            if (getFormItem() instanceof ButtonControl) {
                ((ButtonControl) getFormItem()).performClick();
            }
            recursionLock = false;
        }
    }
}
