/*
 * Parses a colour string once, at construction, into an int that subclasses apply to their form
 * item.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import android.graphics.Color;
import android.util.Log;

public abstract class ColorAction extends FormItemAction {
	int color;
	
	/**
	 * @param color to set for item
	 */
	public ColorAction(String color) {
		super();

        try {
            this.color = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.e("ColorAction", "unknown color " + color);
            // Input that parseColor rejects, such as an unknown colour name, is logged and falls
            // back to 0, which in Android's ARGB packing is fully transparent black.
            this.color = 0;
        }
	}
}
