/*
 * Replaces the form's errors with one message: clears existing errors first, then appends and
 * shows it.
 */
package com.fenmemex.mobilecore.form.logic.actions;

public class DisplayErrorAction extends AppendErrorAction implements Action {

	public DisplayErrorAction(String message) {
		super(message);
	}

	@Override
	public void execute() {
		getForm().clearErrors();
		super.execute();
	}
}
