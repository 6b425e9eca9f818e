/*
 * Keeps the form fragment passed to init; getForm returns null until init has run.
 */
package com.fenmemex.mobilecore.form.logic;

import com.fenmemex.mobilecore.form.FormFragment;

public class FormHolder {
	private FormFragment formFragment;
	
	public void init(FormFragment formFragment) {
		this.formFragment = formFragment;
	}
	
	public FormFragment getForm() {
		return formFragment;
	}
}
