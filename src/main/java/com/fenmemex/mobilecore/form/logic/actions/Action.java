/*
 * Form logic step: init binds it to a form, then execute runs it.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import com.fenmemex.mobilecore.form.FormFragment;

public interface Action {
	void init(FormFragment form);
	void execute();

}
