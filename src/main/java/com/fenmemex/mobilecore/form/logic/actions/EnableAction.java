package com.fenmemex.mobilecore.form.logic.actions;

/**
 * Action to enable\disable item on UI
 */
public class EnableAction extends FormItemAction {
	/**
	 * true for enable and false for disable
	 */
	boolean enable;
	
	/**
	 * @param enable - true enables control and false disables it   
	 */
	public EnableAction(boolean enable) {
		super();
		this.enable = enable;
	}

	@Override
	protected void safeExecute() {
		// Applies to any form item, since setEnabled is called without a type check.
		getFormItem().setEnabled(enable);
	}

}
