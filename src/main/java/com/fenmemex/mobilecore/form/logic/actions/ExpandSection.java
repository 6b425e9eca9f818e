/*
 * Expands or collapses a panel section by reusing the inherited hide flag, which stores the expand
 * argument inverted, so hide true means collapse.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.containers.PanelContainer;

/**
 * Action to expand\collapse section
 */
public class ExpandSection extends HideAction {

    /**
     * @param expand - specifies whether to expand or collapse
     */
    public ExpandSection(boolean expand) {
        // For example, ExpandSection(true) stores hide as false, so safeExecute calls expand().
        super(!expand);
    }

    @Override
    public boolean isAvailable() {
        // Limited to PanelContainer items so that both casts in safeExecute hold.
        return super.isAvailable() && formItem instanceof PanelContainer;
    }

    @Override
    public void safeExecute() {
        if (hide) {
            ((PanelContainer) getFormItem()).collapse();
        } else {
            ((PanelContainer) getFormItem()).expand();
        }
    }

}
