/*
 * Resolves a form item from the name given to setFormItemName once init receives the form. If the
 * item is missing, it is logged and isAvailable returns false.
 */
package com.fenmemex.mobilecore.form.logic;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormItem;

public abstract class FormItemHolder {
	protected FormItem formItem;
	protected String itemName;
	
	public void setFormItemName(String itemName){
		this.itemName = itemName;
	}

	public void init(FormFragment view) {
		formItem = view.findFormItem(itemName);
		if(formItem==null)
			Log.e(LogicalAction.TAG,itemName + " not found");
	}
	
	public boolean isAvailable(){
		return formItem != null;
	}
	
	protected FormItem getFormItem(){
		return formItem;
	}
}
