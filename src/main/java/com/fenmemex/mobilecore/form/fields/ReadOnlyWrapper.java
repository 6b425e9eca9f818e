/*
 * Shows another Field as read-only: it copies that field's name, id and display, prefixes its type
 * with "(readonly)", and registers as its string-representation listener. Values and items are
 * passed on to the inner field, and the inner field's string representation is rendered as HTML in
 * a plain TextView after setValue and on every change notice.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class ReadOnlyWrapper extends com.fenmemex.mobilecore.form.fields.Field implements ItemsSettable {

	Field innerField;
	private TextView text;

	public ReadOnlyWrapper(Field innerField) {
		super(innerField.getName(), innerField.getFieldId(), innerField.getDisplay(), "(readonly)" + innerField.getType());
		this.innerField = innerField;
		innerField.onStringRepresentationChangedListener = this;
	}

	@Override
	public View createInnerView(Context context) {
		text = (TextView)getLayoutInflater(context).inflate(android.R.layout.simple_list_item_1, null);
		showText();
		return text;
	}

	@Override
	public void setItems(List<FieldValue> items) {
		// Only a SelectionField inner field takes items; other fields ignore them.
		if(innerField instanceof com.fenmemex.mobilecore.form.fields.SelectionField)
			((com.fenmemex.mobilecore.form.fields.SelectionField)innerField).setItems(items);
	}

	@Override
	public void setValue(FieldValue value) {
		innerField.setValue(value);
		showText();
	}
	
	@Override
	public String getStringRepresentation() {
		return innerField.getStringRepresentation();
	}
	
	public void onStringRepresentationChanged() {
		showText();
	}
	
	/**
	 * Does nothing before createInnerView, or when the inner field has no text.
	 */
	private void showText() {
		String str = innerField.getStringRepresentation();
		if(text!=null && str!=null)
			text.setText(Html.fromHtml(str));
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
	
}
