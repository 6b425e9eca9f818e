/*
 * Base for date and time fields: the value is a DateTimeValue wrapping a Calendar, shown in a text
 * view that cannot be typed into, and changed through platform picker dialogs opened from the
 * calendar button. Picker callbacks write into the calendar, creating one if none exists, then
 * updateText re-renders through updateFromValue, and setText fires the value-change actions only
 * when the visible text really changes. Subclasses choose which picker startPicking opens.
 * setFormat should run before createInnerView and before any picker, since the hint and
 * is24HoursFormat read format; createInnerView must run before the focus getters or setForeColor,
 * which use textView directly.
 */
package com.fenmemex.mobilecore.form.fields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.DateParser;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

import java.util.Calendar;

abstract public class BaseDateTimeField extends Field implements
		OnClickListener, OnFocusChangeListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	String format;
	private ImageButton button;
	private TimePickerDialog timePickerDialog;

	public BaseDateTimeField(String name, int fieldId, String label, String type) {
		super(name, fieldId, label, type);
		if (value == null)
			value = new DateTimeValue();
	}

	/**
	 * A stored value of any other type is replaced with a fresh DateTimeValue, whose constructor
	 * sets its calendar to the current time. The result can still be null when the stored
	 * DateTimeValue was built with a null calendar.
	 */
	protected Calendar getCalendar() {
		if (!(value instanceof DateTimeValue))
			value = new DateTimeValue();
		return ((DateTimeValue) value).getCalendar();
	}

	/**
	 * When the value holds no calendar, one is created at the current time with seconds zeroed and
	 * kept in the value, so the picker callbacks always have a calendar to set fields on.
	 */
	protected Calendar getCalendarAndInitIfNeeded() {
		Calendar cal = getCalendar();
		return cal == null ? ((DateTimeValue) value).initCalendar() : cal;
	}

	// Field methods

	TextView textView;

	@Override
	public View createInnerView(final Context context) {

		this.context = context;
		View rootView = getLayoutInflater(context).inflate(R.layout.date_field,
				null);
		textView = (TextView) rootView.findViewById(R.id.text);
		textView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		textView.setSingleLine(true);
		textView.setHint(format);
		textView.setTextColor(context.getResources().getColor(R.color.values_text));
		button = (ImageButton) rootView.findViewById(R.id.calendar_button);
		button.setColorFilter(context.getResources().getColor(R.color.selector_search),
				PorterDuff.Mode.SRC_IN);
		// With no key listener the text cannot be typed; it changes only through the pickers,
		// setValue or updateText.
		textView.setKeyListener(null);

		if (readOnly) {
			button.setEnabled(false);
		} else {
			button.setOnClickListener(this);
		}

		updateText();
		return rootView;
	}

	public void setFormat(String format) {
		// The field type is passed along so DateParser can adjust the pattern to the kind of
		// field.
		this.format = DateParser.fixFormatIfNeeded(format, type);
	}

	public abstract void startPicking();

	protected void updateText() {
		if (value instanceof DateTimeValue) {
			updateFromValue((DateTimeValue) value);
		} else {
			String str = value.toString();
			setText(str);
		}
	}

	protected void setText(String str) {
		if (textView != null) {
			// Comparing first keeps onValueChangeActions from firing when the same text is
			// rendered again, for example when the picker confirms the date already shown.
			if (!textView.getText().toString().equals(str)) {
				textView.setText(str);
				onValueChangeActions.perform();
			}
		}
	}

	@Override
	public void onClick(View v) {
		startPicking();
		// the text view is not focused by the button click, so move focus here
		textView.requestFocus();
	}

	public void showDatePicker() {
		Calendar cal = getCalendar();
		// With no stored calendar the dialog opens at a fresh calendar from DateParser; nothing is
		// stored until the user confirms.
		if (cal == null) {
			cal = DateParser.newCalendar();
		}

		DatePickerDialog picker = new DatePickerDialog(context, this,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		picker.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		onDateSet(year, monthOfYear, dayOfMonth);
		updateText();
	}

	protected void onDateSet(int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = getCalendarAndInitIfNeeded();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	}

	public void showTimePicker() {
		// Reusing the dialog field lets a second call, such as a repeated tap during a
		// date-then-time flow, return without opening another dialog.
		if (this.timePickerDialog != null && this.timePickerDialog.isShowing()) {
			// a time picker is already open
			return;
		}
		Calendar cal = getCalendar();
		if (cal == null) {
			cal = DateParser.newCalendar();
		}

		timePickerDialog = new TimePickerDialog(context, this,
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				is24HoursFormat());
		timePickerDialog.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar cal = getCalendarAndInitIfNeeded();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		updateText();
	}

	protected boolean is24HoursFormat() {
		// In SimpleDateFormat patterns "H" is the 0–23 hour, so "dd/MM/yyyy HH:mm" gives a 24-hour
		// picker while "hh:mm a" gives a 12-hour one; format must not be null here.
		return format.contains("H");
	}

	@Override
	public void setForeColor(int color) {
		textView.setTextColor(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (textView != null) {
			textView.setEnabled(enabled);
			// button is assigned in createInnerView together with textView, so the textView check
			// also covers it.
			button.setEnabled(enabled);
		}
	}

	@Override
	public FieldValue getValue() {
		// The current format is stamped on the stored value so its submitString and isDateOnly
		// follow this field's pattern.
		if (value instanceof DateTimeValue) {
			DateTimeValue tmp = (DateTimeValue) value;
			tmp.setFormat(format);
			return tmp;
		} else {
			if (textView == null) {
				return value;
			}
			String str = textView.getText().toString();
			// Non-empty text other than "(Auto)" is parsed and, on success, replaces the stored
			// value; empty text and "(Auto)" are returned as a plain FieldValue carrying that
			// text.
			if (!str.isEmpty() && !str.equals("(Auto)")) {
				DateTimeValue parsed = parse(str);
				// if the text can't be parsed, return an empty date value
				if (parsed == null) {
					return new DateTimeValue().setFormat(format);
				}
				value = parsed;
			} else {
				return new FieldValue(str);
			}
		}
		return value;
	}

	@Override
	public void setValue(FieldValue v) {
		DateTimeValue val = null;
		// Values that are not already a DateTimeValue are parsed with the field format; if parsing
		// fails the raw value is stored and its text is shown unchanged.
		if (v instanceof DateTimeValue) {
			val = (DateTimeValue) v;
		} else {
			val = parse(v.toString());
		}
		if (val != null) {
			super.setValue(val);
			updateFromValue(val);
		} else {
			super.setValue(v);
			setText(v.toString());
		}
	}

	protected DateTimeValue parse(String v) {
		return DateParser.parse(v, format);
	}

	public void updateFromValue(DateTimeValue dv) {
		// dv.updateText also overwrites dv's name with the formatted text, so the value's toString
		// matches what the field shows.
		String newText = dv.updateText(format);
		if (textView != null) {
			setText(newText);
		}
	}

	// OnActions
	@Override
	public ActionSeries getOnFocus() {
		// The focus listener is attached the first time an uninitialised series is requested,
		// which needs textView from createInnerView.
		if (onFocusActions.isNotInitialised())
			textView.setOnFocusChangeListener(this);
		return onFocusActions;
	}

	@Override
	public ActionSeries getOnLoseFocus() {
		if (onLoseFocusActions.isNotInitialised())
			textView.setOnFocusChangeListener(this);
		return onLoseFocusActions;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			onFocusActions.perform();
		} else {
			onLoseFocusActions.perform();
		}

	}
}
