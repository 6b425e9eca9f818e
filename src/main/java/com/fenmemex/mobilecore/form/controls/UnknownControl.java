/*
 * Renders a control of unrecognised type as a cyan text label showing the object's toString
 * followed by its display text.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class UnknownControl extends Control {

	public UnknownControl(String name, String display) {
		super(name, display);
	}

	private TextView t;

	@Override
	public View createView(Context context) {
		t = new TextView(context);
		t.setText(toString() + " " + display);
		t.setBackgroundColor(Color.CYAN);
		return t;
	}

	/**
	 * Returns null until createView has run.
	 */
	@Override
	public View getView() {
		return t;
	}
}
