package com.fenmemex.mobilecore.homescreen.calendar

import com.fenmemex.mobilecore.homescreen.calendar.view.newCalendar
import com.fenmemex.mobilecore.homescreen.calendar.view.toStartOfNextDay
import java.util.Calendar
import java.util.Date

sealed class CalendarData {
    object Refreshing : CalendarData()
    /**
     * Holds the full item list together with the day being shown. The list is narrowed only when
     * getDayList is called.
     */
    data class Data(val list: List<CalendarItemElement>, val date: Date, val refreshing: Boolean = false) : CalendarData() {
        fun getDayList(): List<CalendarItemElement> {
            val dayEnd = newCalendar()
            dayEnd.time = date
            dayEnd.toStartOfNextDay()
            val dayStart = newCalendar()
            dayStart.time = dayEnd.time
            dayStart.add(Calendar.DAY_OF_YEAR, -1)
            // Keeps items that overlap date: starting before the day after date and not ending
            // before date (an end before the start counts as the start), so multi-day items stay.
            return list.filter { !maxOf(it.start, it.end).before(dayStart) && it.start.before(dayEnd) }
        }
    }
    data class Error(val msg: String) : CalendarData()
}
