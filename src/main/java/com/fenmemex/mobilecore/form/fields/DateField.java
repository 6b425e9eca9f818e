/*
 * Date-only field that opens the date picker, turning the first "mm" into "MM" when the format has
 * no "M", so "dd/mm/yyyy" reads months rather than minutes.
 */
package com.fenmemex.mobilecore.form.fields;

public class DateField extends BaseDateTimeField {

	public DateField(String name, int fieldId, String label, String type) {
		super(name, fieldId, label, type);
	}

	@Override
	public void setFormat(String format) {
		super.setFormat(format.contains("M") ? format : format.replaceFirst(
				"mm", "MM"));
	}

	@Override
	public void startPicking() {
		showDatePicker();
	}

}
