/*
 * Supplies 100 calendar pages around the report date. Each page is a day or month fragment that
 * receives a copy of the report data moved to its own date, plus the optional view id. Position 50
 * shows the report date itself.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.os.Bundle

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.fenmemex.mobilecore.client.DateParser

import java.util.Calendar

class CalendarReportPagerAdapter(fm: FragmentManager,
                                 val data: CalendarReportData.Data,
                                 val viewId: String? = null) : FragmentStatePagerAdapter(fm) {

    /**
     * WEEK steps by month like MONTH, because both use CalendarMonthFragment.
     */
    private val periodField = when (data.period) {
        CalendarPageViewModel.TimePeriod.DAY -> Calendar.DATE
        CalendarPageViewModel.TimePeriod.WEEK,
        CalendarPageViewModel.TimePeriod.MONTH -> Calendar.MONTH
    }

    private fun getCurDate(position: Int) = DateParser.newCalendar().apply {
        time = data.date
        // The offset is position minus 50. In DAY, position 52 gives the date plus two days; in
        // MONTH, position 49 gives one month earlier.
        add(periodField, position - count / 2)
    }.time


    override fun getItem(position: Int) = when (data.period) {
        CalendarPageViewModel.TimePeriod.DAY -> CalendarDayFragment()
        CalendarPageViewModel.TimePeriod.WEEK -> CalendarMonthFragment()
        CalendarPageViewModel.TimePeriod.MONTH -> CalendarMonthFragment()
    }.apply {
        arguments = Bundle().apply {
            putParcelable("calendardata", data.copy(date = getCurDate(position)))
            if (viewId != null) {
                putString("viewId", viewId)
            }
        }
    }

    /**
     * A fixed count whose half, 50, is the page for data.date.
     */
    override fun getCount(): Int = 100
}
