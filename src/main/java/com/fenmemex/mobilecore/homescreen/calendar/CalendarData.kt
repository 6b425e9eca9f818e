package com.fenmemex.mobilecore.homescreen.calendar

import com.fenmemex.mobilecore.homescreen.calendar.view.newCalendar
import com.fenmemex.mobilecore.homescreen.calendar.view.toStartOfNextDay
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
            // Keeps items that start before the start of the day after date. There is no lower
            // bound, so items from earlier days stay in the list.
            return list.filter { it.start.before(dayEnd) }
        }
    }
    data class Error(val msg: String) : CalendarData()
}
