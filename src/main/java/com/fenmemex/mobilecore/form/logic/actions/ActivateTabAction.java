/*
 * Activates the named tab; the inherited init locates the tab host containing that tab, and
 * safeExecute switches the host to it.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.containers.TabHostContainer;

public class ActivateTabAction extends HideTabAction {
    public ActivateTabAction() {
        super(false);
    }

    @Override
    public void safeExecute() {
        ((TabHostContainer) getFormItem()).activateTab(itemName);
    }
}
