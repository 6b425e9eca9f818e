/*
 * Duration editor built on the time-field code, with a DurationValue holding a day count plus a
 * calendar for hours and minutes. When the format contains "d", startPicking opens a number-picker
 * dialog for days from 0 to MAX_DAYS and OK stores the days and then opens the time picker, always
 * in 24-hour mode; otherwise only the time picker opens. Text is parsed with
 * DateParser.parseDuration.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.DateParser;

public class DurationField extends TimeField implements OnClickListener {
	private static final int MAX_DAYS = 9999999;
	private NumberPicker numberPicker;

	public DurationField(String name, int fieldId, String label, String type) {
		super(name, fieldId, label, type);
		// Replaces the DateTimeValue the base constructor stored.
		value = new DurationValue();
	}

	@Override
	public void startPicking() {
		if (format.contains("d")) {
			showDaysPicker();
		} else {
			showTimePicker();
		}

	}

	@Override
	public void setFormat(String format) {
		super.setFormat(DateParser.fixDurationFormatIfNeeded(format));
	}

	public void showDaysPicker() {
		numberPicker = new NumberPicker(context);
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(MAX_DAYS);
		numberPicker.setValue(getDays());
		numberPicker.setWrapSelectorWheel(true);
		numberPicker.setPadding(5, 5, 5, 5);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.days).setView(numberPicker)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// numberPicker is the one created by showDaysPicker; Cancel has no listener, so the stored
		// days stay unchanged.
		setDays(numberPicker.getValue());
		showTimePicker();
	}

	protected int getDays() {
		if (!(value instanceof DurationValue))
			value = new DurationValue();
		return ((DurationValue) value).getDays();
	}

	protected void setDays(int days) {
		if (!(value instanceof DurationValue))
			value = new DurationValue();
		((DurationValue) value).setDays(days);
	}

	@Override
	protected DateTimeValue parse(String v) {
		return DateParser.parseDuration(v, format);
	}

	@Override
	public FieldValue getValue() {
		// The text is parsed only when no value is stored, and a failed parse falls back to an
		// empty DurationValue, so the result is never null.
		if (value == null && textView != null) {
			value = parse(textView.getText().toString());
		}
		if (value == null) {
			value = new DurationValue();
		}
		return value;
	}

	@Override
	protected boolean is24HoursFormat() {
		return true;
	}

}
