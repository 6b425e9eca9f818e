package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.containers.TabHostContainer;

/**
 * Action to hide tab
 */
public class HideTabAction extends HideAction {

    /**
     * @param hide - true hides tab and false shows tab
     */
    public HideTabAction(boolean hide) {
        super(hide);
    }

    @Override
    public void init(FormFragment form) {
        // The target is the tab host that owns the named tab; itemName stays the tab's name for
        // hideTab.
        formItem = form.findTabHostByTab(itemName);
    }

    @Override
    public void safeExecute() {
        ((TabHostContainer) getFormItem()).hideTab(itemName, hide);
    }
}
