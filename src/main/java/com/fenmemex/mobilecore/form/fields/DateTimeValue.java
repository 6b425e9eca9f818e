/*
 * Field value holding a Calendar and an optional format, with name kept as the display text and
 * refreshed by updateText. submitString sends epoch seconds when the format has a year and seconds
 * since midnight otherwise, or "" with no calendar. The time accessors fall back to a fresh
 * calendar from DateParser when none is stored.
 */
package com.fenmemex.mobilecore.form.fields;

import android.util.Log;

import com.fenmemex.mobilecore.client.DateParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeValue extends FieldValue {

	@Override
	public String toString() {
		if (name != null)
			return super.toString();
		else {
			return DateParser.getSimpleDateFormat(format).format(
					calendar.getTime());
		}
	}

	protected Calendar calendar;
	private String format = null;

	/**
	 * Starts with an empty name, so isEmpty is true, yet with a calendar at the current time and
	 * seconds zeroed.
	 */
	public DateTimeValue() {
		super("");
		initCalendar();
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public DateTimeValue(String name, Calendar calendar) {
		super(name);
		// The calendar is cloned so later picker edits do not change the caller's Calendar object.
		if (calendar != null)
			this.calendar = (Calendar) calendar.clone();
	}

	public Calendar initCalendar() {
		calendar = DateParser.newCalendar();
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	public long getTotalTimeInSeconds() {
		long timeInSeconds;
		if (calendar != null) {
			timeInSeconds = calendar.getTimeInMillis() / 1000;
			Log.d("DateTime compare",
					"" + (new SimpleDateFormat("d HH:mm:ss")).format(calendar
							.getTime()) + " s: " + timeInSeconds);
		} else {
			timeInSeconds = DateParser.newCalendar().getTimeInMillis() / 1000;
			Log.d("DateTime compare", "empty value, using current time");
		}

		// If the format has no minutes, add the time zone offset
		if ((format != null) && !format.contains("m")) {
			TimeZone def = DateParser.getTimeZone();
			int offset = def.getOffset(timeInSeconds * 1000);
			timeInSeconds += offset / 1000;
		}

		return timeInSeconds;
	}

	public long getTotalTimeInDays() {
		// Integer division truncates, so 90000 s gives 1 day.
		return getTotalTimeInSeconds() / 60 / 60 / 24;
	}

	// from midnight
	public int getTimeOfTheDayInMinutes() {
		if (calendar != null) {
			return getTimeOfTheDayInMinutes(calendar);
		}
		return getTimeOfTheDayInMinutes(DateParser.newCalendar());
	}

	private int getTimeOfTheDayInMinutes(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}

	public int getTimeOfTheDayInSeconds() {
		if (calendar != null) {
			return getTimeOfTheDayInSeconds(calendar);
		}
		return getTimeOfTheDayInSeconds(DateParser.newCalendar());
	}

	private int getTimeOfTheDayInSeconds(Calendar cal) {
		return getTimeOfTheDayInMinutes() * 60 + cal.get(Calendar.SECOND);
	}

	/**
	 * With no calendar the name is left as it is and returned.
	 */
	public String updateText(String format) {
		if (calendar != null) {
			SimpleDateFormat sf = DateParser.getSimpleDateFormat(format);
			name = sf.format(calendar.getTime());
		}
		return name;
	}

	public DateTimeValue setFormat(String format) {
		this.format = format;
		return this;
	}
	
	public String getFormat(){
		return format;
	}

	@Override
	public String submitString() {
		if (calendar == null)
			return "";
		if (format == null) {
			return super.submitString();
		}

		// Without a year, e.g. "HH:mm", 14:30 is sent as 52200 seconds since midnight.
		boolean containsY = format.contains("y");

		if (!containsY) {
			return ""
					+ getTimeOfTheDayInSeconds();
		}
		return ""
				+ getTotalTimeInSeconds();
	}

	public boolean isDateOnly() {
		return format != null && format.contains("y") && !format.contains("m");
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty() || (calendar ==null);
	}
}
