/*
 * Duration stored as a day count plus a Calendar for hour and minute. Total seconds are (hour*60 +
 * minute + days*1440)*60, so 2 days and 03:15 give (195 + 2880)*60 = 184500.
 */
package com.fenmemex.mobilecore.form.fields;

import java.util.Calendar;

public class DurationValue extends DateTimeValue {

	private int days;	

	public DurationValue(String name, Calendar calendar, int days) {
		super(name, calendar);
		this.days = days;
	}

	public DurationValue() {
		this.days = 0;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	@Override
	public long getTotalTimeInSeconds() {
		long timeInSeconds = getTimeOfTheDayInMinutes() + getDaysInMinutes();
		timeInSeconds *= 60;
		return timeInSeconds;
	}

	private long getDaysInMinutes() {
		return days * 24L * 60;
	}

	@Override
	public String updateText(String format) {
		// Every "d" in the pattern becomes the day count before formatting, so 12 days with "d
		// HH:mm" formats "12 HH:mm".
		return super.updateText(format.replace("d", days + ""));
	}

	@Override
	public String submitString() {
		// The display text is submitted rather than a number of seconds.
		return toString();
	}

	@Override
	public boolean isDateOnly() {
		return false;
	}

}
