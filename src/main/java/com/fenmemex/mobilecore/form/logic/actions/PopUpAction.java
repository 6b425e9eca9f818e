/*
 * Shows a modal alert with the substituted message and a single OK button; the message text is
 * resolved when execute runs, not at init.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

public class PopUpAction implements Action {

	SubstitutableValue message;
	Context context;

	public PopUpAction(String message) {
		this.message = new SubstitutableValue(message);
	}

	@Override
	public void init(FormFragment activity) {
		// Uses the fragment's hosting activity as the dialog context, so init must run before
		// execute.
		context = activity.getActivity();
		message.init(activity);
	}

	@Override
	public void execute() {
		// The OK button has a null listener, so tapping it just dismisses the dialog.
		new AlertDialog.Builder(context).setMessage(message.substitute())
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
