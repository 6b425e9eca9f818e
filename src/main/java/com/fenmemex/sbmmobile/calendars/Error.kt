/*
 * Failure state of the calendar data, carrying a message string.
 */
package com.fenmemex.sbmmobile.calendars

data class Error(val msg: String) : CalendarsData()
