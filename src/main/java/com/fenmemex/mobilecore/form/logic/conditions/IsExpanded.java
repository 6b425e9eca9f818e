/*
 * Reports a named section's expanded state by asking the bound PanelContainer; the constructor
 * records the name and the inherited init does the binding.
 */
package com.fenmemex.mobilecore.form.logic.conditions;

import com.fenmemex.mobilecore.form.containers.PanelContainer;
import com.fenmemex.mobilecore.form.logic.FormItemHolder;

/**
 * True when the named section is expanded; only sections (PanelContainer) qualify.
 */
public class IsExpanded extends FormItemHolder implements Condition
{
    public IsExpanded(String sectionName)
    {
        setFormItemName(sectionName);
    }

    @Override
    public boolean isAvailable()
    {
        // evaluate casts to PanelContainer, so it must be asked only after this check passes.
        return super.isAvailable() && formItem instanceof PanelContainer;
    }

    @Override
    public boolean evaluate()
    {
        return ((PanelContainer) getFormItem()).isExpanded();
    }
}
