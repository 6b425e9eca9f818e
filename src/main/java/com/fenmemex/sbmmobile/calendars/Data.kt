/*
 * Loaded calendar state: the list, plus a flag set while a reload runs.
 */
package com.fenmemex.sbmmobile.calendars

data class Data(val list: List<CalendarsAPI.Calendar>, val refreshing: Boolean = false) : CalendarsData()
