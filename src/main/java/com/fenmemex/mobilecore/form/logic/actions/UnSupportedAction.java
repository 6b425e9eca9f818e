/*
 * Placeholder for action types that are not supported: init ignores the form, and execute only
 * writes a debug log with the stored name.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;

public class UnSupportedAction implements Action {
	String name;
	
	/**
	 * @param actionType type of the unsupported action
	 */
	public UnSupportedAction(String actionType) {
		this.name = actionType;
	}

	/**
	 * There is nothing to bind, so execute works even if init never ran.
	 */
	@Override
	public void init(FormFragment context) {
		
	}

	@Override
	public void execute() {
        Log.d("logic", "UnSupportedAction " + name);
	}
}
