/*
 * A behaviour whose action deliberately does nothing when triggered.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;

public class NoBehaviour extends Behaviour {

	@Override
	public void performAction(Context context) {
		//nothing
	}
}
