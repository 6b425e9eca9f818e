package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

/**
 * marks field as valid or invalid
 */
public class MarkFieldValidationAction extends TransitionFormAction {

	private String name;
	private SubstitutableValue message;
	/**
	 * True only for the two-argument constructor, the only one that sets message.
	 */
	private boolean invalid;

	/**
	 * @param name - name of the field to mark
	 * @param message - error message
	 */
	public MarkFieldValidationAction(String name, String message) {
		this.invalid = true;
		this.name = name;
		this.message = new SubstitutableValue(message);
	}
	
	/**
	 * @param name - name of the field to mark as valid
	 */
	public MarkFieldValidationAction(String name) {
		// No message is kept when marking a field valid, so message stays null.
		this.invalid = false;
		this.name = name;
	}
	
	@Override
	public void init(FormFragment form) {
		super.init(form);
		// message is null for the valid-only constructor, so it is bound only when present.
		if (this.message != null) {
			this.message.init(form);
		}
	}
	
	@Override
	public void safeExecute() {
		// message is always set when invalid is true, so substitute is reached only with a
		// message.
		if (invalid) {
			((TransitionFormFragment) getForm()).markFieldInvalid(name, message.substitute());
		} else {
			((TransitionFormFragment) getForm()).markFieldValid(name);
		}
	}

}
