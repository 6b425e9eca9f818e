/*
 * Read-only text control whose value is the TextView text; before createView a new value is kept
 * in display and then applied when the view is built.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A label on a form with some text.
 * 
 *
 */
public class LabelControl extends Control {

	protected TextView text;
	
	public LabelControl(String name, String type) {
		super(name, type);
	}

	@Override
	public View createView(Context context) {
		text = new TextView(context);
		setText(display);
		text.setGravity(Gravity.CENTER);
		return text;
	}

	@Override
	public View getView() {
		return text;
	}
	
	@Override
	public void setValue(String display) {
	    if(text != null) {
            setText(display);
        } else {
            this.display = display;
        }
	}

    protected void setText(String display) {
        // Null values are ignored, and line endings are normalised so "a\r\nb" is shown as "a\nb".
        if (text != null && display != null)
            //apply \n consistency across different Android versions
            text.setText(display.replace("\r\n", "\n").replace("\r", "\n"));
    }

}
