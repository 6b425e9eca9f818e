/*
 * Sets a named control's value to a string whose placeholders are substituted against the form
 * each time the action executes.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

public class ControlValueAction extends FormItemAction {
	SubstitutableValue value;
	
	/**
	 * @param controlName name of the control
	 * @param value new value
	 */
	public ControlValueAction(String controlName, String value) {
		super();
		// The target is named in the constructor rather than set separately after construction.
		setFormItemName(controlName);
		this.value = new SubstitutableValue(value);
	}

	@Override
	public void init(FormFragment form) {
		super.init(form);
		// Binds the value to the form so that substitute() can resolve it at execute time.
		value.init(form);
	}

	@Override
	public boolean isAvailable() {
		// Adds the Control check on top of the base check because safeExecute casts to Control;
		// when it fails, execute only logs.
		return super.isAvailable() && formItem instanceof Control;
	}
	
	@Override
	public void safeExecute() {
		((Control)getFormItem()).setValue(value.substitute());
	}

}
