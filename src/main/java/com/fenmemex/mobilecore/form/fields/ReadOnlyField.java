/*
 * Shows a TextField's value as selectable, non-editable text, turning user selections into
 * ClickableUserSpan links, coordinate text into a ClickableGeoSpan, attachments into their own
 * spannable and, when renderHtml is set, HTML into styled text. createInnerView picks either a
 * bare list-item TextView or a prefix/suffix layout, stores the TextView in editText and fills it
 * through updateView, which lets setAttachmentValue override the text for attachment values.
 * setItems takes the default from an item list and runs the change actions only when the value
 * really changes.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.ClickableGeoSpan;
import com.fenmemex.mobilecore.form.MyLinkMovementMethod;
import com.fenmemex.mobilecore.form.TextSelectionCallback;
import com.fenmemex.mobilecore.form.usercard.ClickableUserSpan;

import java.util.Collections;
import java.util.List;

public class ReadOnlyField extends TextField implements ItemsSettable {

	public ReadOnlyField(String name, int fieldId, String display, String type, boolean renderHtml) {
		super(name, fieldId, display, type, renderHtml);
		readOnly = true;
	}

	@Override
	public View createInnerView(Context context) {
		View v;
		// editText has to be assigned before updateView runs, since setAttachmentValue writes only
		// into a non-null editText.
		if (prefix == null && suffix == null) {
			editText = (TextView) getLayoutInflater(context).inflate(android.R.layout.simple_list_item_1, null);
			v = editText;
			updateView(null);
		}
		else {
			v = getLayoutInflater(context).inflate(R.layout.prefix_suffix_readonly, null);
			editText = v.findViewById(R.id.edit_text);
			updateView(v);
		}
		editText.setSingleLine(false);
		editText.setTextColor(context.getResources().getColor(R.color.values_text));
		editText.setTextIsSelectable(true);
		// Because this runs after updateView, it replaces the LinkMovementMethod that
		// setAttachmentValue may have set.
		editText.setMovementMethod(MyLinkMovementMethod.getInstance());
		editText.setCustomSelectionActionModeCallback(new TextSelectionCallback(editText));
		// Journal fields are cleared after updateView has filled them.
		if ("journal".equals(type)) {
			editText.setText("");
		}
		return v;
	}

	@Override
	protected void updateView(View view) {
		super.updateView(view);
		setAttachmentValue();
	}

	@Override
	public void setItems(List<FieldValue> items) {
		if(items != null && items.size() >0){
			FieldValue val = getItemsDefaultValue(items);
			// The change actions run after this.value is replaced.
			setValueWithChangeCheck(val);
			// Non-attachment values are written here directly, because an existing view is not
			// rebuilt.
			if (!setAttachmentValue() && editText!=null)
				editText.setText(valueToCharSequence(value));
		}
	}

	private void setValueWithChangeCheck(FieldValue val) {
		// A change is counted when the values differ or when only their texts differ, such as the
		// same id under a new name.
		boolean changed = !val.equals(this.value) || !val.toString().equals(this.value.toString());
		this.value = val;
		if (changed)
			onValueChangeActions.perform();
	}
	
	/**
	 * Returns true only when it has written the text, so callers know whether to write plain text
	 * themselves.
	 */
	private boolean setAttachmentValue() {
		if (editText != null && value != null && value instanceof AttachmentFieldValue) {
			editText.setText(((AttachmentFieldValue) value).toSpannableString());
			editText.setMovementMethod(LinkMovementMethod.getInstance());
			return true;
		}
		return false;
	}

	@Override
	public void setValue(FieldValue val) {
		// a bare id of the current selection must not replace the selection itself
		if (value != null && value instanceof SingleSelectionFieldValue
				&& val.toString().equals("" + ((SingleSelectionFieldValue) value).getId()))
			return;
		super.setValue(val);
	}

	@Override
	public FieldValue getValue() {
		// Falls back to the base value when none is stored here.
		return value != null ? value : super.getValue();
	}

	/**
	 * Checks run in order: user and multiusergroup types first, coordinates only for text and
	 * subrelational types, then HTML, then plain text.
	 */
	@Override
	protected CharSequence valueToCharSequence(FieldValue value) {
		//TODO move the following cases to FieldValue classes
		if ("user".equals(type) && value instanceof SingleSelectionFieldValue)
			return toCharSequence(Collections.singletonList(value));
		if ("multiusergroup".equals(type) && value instanceof MultiSelectionFieldValue)
			return toCharSequence(((MultiSelectionFieldValue)value).getSelectedValues());
		if (("text".equals(type) || "subrelational".equals(type)) && ClickableGeoSpan.isLocationCoordinates(value.toString()))
			return setGeoSpan(value);
		if (renderHtml)
			return fromRichHtml(super.valueToCharSequence(value).toString());
		return super.valueToCharSequence(value);
	}

	private CharSequence toCharSequence(List<FieldValue> selectedValues) {
		if (selectedValues == null || selectedValues.size() == 0)
			return "";
		SpannableStringBuilder strbld = new SpannableStringBuilder();
		append(strbld, selectedValues.get(0));
		for (int i = 1; i < selectedValues.size(); ++i) {
			strbld.append(", ");
			append(strbld, selectedValues.get(i));
		}
		return SpannableString.valueOf(strbld);
	}

	/**
	 * Casts to SingleSelectionFieldValue and links only ids above 0, so "Ann" (7) and "Bob" (0)
	 * give "Ann, Bob" with only "Ann" clickable.
	 */
	private void append(SpannableStringBuilder strbld, FieldValue fieldValue) {
		int start = strbld.length();
		strbld.append(fieldValue.toString());
		int finish = strbld.length();
		int id = ((SingleSelectionFieldValue) fieldValue).getId();
		if (id > 0)
			strbld.setSpan(new ClickableUserSpan(id), start, finish, 0);
	}

	/**
	 * The whole string becomes one geo span, which also carries the field's display name.
	 */
	private CharSequence setGeoSpan(FieldValue fieldValue) {
		String str = fieldValue.toString();
		SpannableStringBuilder strbld = new SpannableStringBuilder(str);
		strbld.setSpan(new ClickableGeoSpan(str, display), 0, str.length(), 0);
		return SpannableString.valueOf(strbld);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
