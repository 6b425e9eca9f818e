/*
 * Read-only selection field shown as a plain TextView holding the current value's text; whenever
 * setItems gets a non-empty list, the value is reset to that list's default and the label is
 * refreshed if it already exists.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class SubRelationalField extends SelectionField {
	TextView textView;

	public SubRelationalField(String name, int id, String displayName, String type) {
		super(name, id, displayName, type);
	}

	@Override
	public View createInnerView(Context context) {
			this.context = context;
			textView = new TextView(context);
			textView.setOnTouchListener(null);
			textView.setText(value.toString());
			return textView;
	}

	@Override
	public void setItems(List<FieldValue> items) {
		this.items = items;
		// A null or empty list is still stored, but the current value is kept.
		if (items != null && items.size() > 0) {
			value = getItemsDefaultValue(items);
			if (textView != null)
			 textView.setText(value.toString());
		}		
	}
	@Override
	public void setBackColor(int backColor) {
		textView.setBackgroundColor(backColor);
	}

	@Override
	public void setForeColor(int foreColor) {
		textView.setTextColor(foreColor);
	}
		

}
