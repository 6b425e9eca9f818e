/*
 * Sets the target item's required flag, then lets a transition form react to the change through
 * onMarkRequiredAction.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.TransitionFormFragment;

/**
 * makes control as required or not
 */
public class MarkRequiredAction extends FormItemAction {

	private boolean reqiured;
	private FormFragment form;
	
	/**
	 * @param required - if true makes control as required
	 */
	public MarkRequiredAction(boolean required) {
		super();
		reqiured = required;
	}
	
	@Override
	public void init(FormFragment form) {
		super.init(form);
		// Keeps its own form reference, used only to notify a transition form after the flag
		// changes.
		this.form = form;
	}
	
	@Override
	protected void safeExecute() {
		((Inputable)getFormItem()).setRequired(reqiured);
		// Plain forms get only the flag change; the notification is skipped when init has not run
		// or the form is not a TransitionFormFragment.
		if (form != null && form instanceof TransitionFormFragment) {
			((TransitionFormFragment) form).onMarkRequiredAction((Inputable) getFormItem());
		}
	}
}
