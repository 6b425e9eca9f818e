/*
 * Handles an action name with no matching behaviour by showing a short toast that names it.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.widget.Toast;

public class UnknownBehaviour extends Behaviour {

	String action;
	
	public UnknownBehaviour(String action) {
		this.action = action;
	}

	@Override
    public void performAction(Context context) {
    	// A null action is shown as "null" through string concatenation.
    	Toast msg = Toast.makeText(context, "unsupported action " + action, Toast.LENGTH_SHORT);
    	msg.show();  
    }
}
