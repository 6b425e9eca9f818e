/*
 * After the date is confirmed, stores it and opens the time picker, so the text is refreshed only
 * by onTimeSet once the time is chosen.
 */
package com.fenmemex.mobilecore.form.fields;

import android.widget.DatePicker;

public class DateTimeField extends DateField {

	public DateTimeField(String name, int fieldId, String label, String type) {
		super(name, fieldId, label, type);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		onDateSet(year, monthOfYear, dayOfMonth);
		showTimePicker();
	}

}
