package com.fenmemex.mobilecore.form.logic.actions;

public class HideAction extends FormItemAction {
	protected boolean hide;
	
	/**
	 * @param hide - true hides item and false shows item   
	 */
	public HideAction(boolean hide) {
		super();
		this.hide = hide;
	}

	@Override
	public void safeExecute() {
		// Applies to any form item; subclasses reinterpret hide for their own targets.
		getFormItem().setHide(hide);
	}

}
