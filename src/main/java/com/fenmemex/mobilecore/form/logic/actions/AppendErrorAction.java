/*
 * Adds one message to the form's error list and shows the errors, with placeholders in the message
 * substituted against the form at execute time; errors already in the list are kept.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.FormHolder;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

/**
 * Action to display error message
 */
public class AppendErrorAction extends FormHolder implements Action {
	private SubstitutableValue message;

	/**
	 * @param message message to display
	 */
	public AppendErrorAction(String message) {
		this.message = new SubstitutableValue(message);
	}

	@Override
	public void init(FormFragment form) {
		super.init(form);
		// Binds the message to the form so that substitute() can resolve its values when execute
		// runs.
		message.init(form);
	}

	@Override
	public void execute() {
		getForm().addError(message.substitute());
		getForm().showErrors(true);
	}
}
