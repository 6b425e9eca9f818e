/*
 * Shows one month of calendar events. The layout holds a progress bar and a MonthViewWrapper, and
 * the base page class drives showData and hideData with loaded CalendarData. A tap on a day is
 * rebuilt into a Date and opens a CalendarReportFragment for that single day. That fragment is
 * pushed onto the parent fragment's back stack, so Back returns to the month.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.DateParser
import com.fenmemex.mobilecore.homescreen.calendar.view.MonthViewWrapper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CalendarMonthFragment : AbstractCalendarPageFragment() {

    /**
     * Full standalone month name followed by a four-digit year.
     */
    override val formatter: SimpleDateFormat = DateParser.getSimpleDateFormat("LLLL yyyy")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.calendar_month, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Assigned here rather than in onCreateView because requireView() only works once the view
        // has been created.
        progressBarView = requireView().findViewById<ProgressBar>(R.id.progressBar)

        // The clicked day is set on a fresh DateParser calendar, so fields not set here, such as
        // the time of day, keep that calendar's values.
        requireView().findViewById<MonthViewWrapper>(R.id.monthViewWrapper).dayClick = {
            val time = DateParser.newCalendar().also { c ->
                c.set(Calendar.DATE, it.date)
                c.set(Calendar.MONTH, it.month)
                c.set(Calendar.YEAR, it.year)
            }.time
            onDateClick(time)
        }
    }

    override fun showData(it: CalendarData.Data) {
        requireView().findViewById<MonthViewWrapper>(R.id.monthViewWrapper).visibility = View.VISIBLE
        requireView().findViewById<MonthViewWrapper>(R.id.monthViewWrapper).setDate(it.date)
        requireView().findViewById<MonthViewWrapper>(R.id.monthViewWrapper).updateEvents(it.list)
    }

    override fun hideData() {
        requireView().findViewById<MonthViewWrapper>(R.id.monthViewWrapper).visibility = View.GONE
    }

    private fun onDateClick(date: Date) {
        val fragment = CalendarReportFragment().apply {
            val bundle = Bundle().also {
                // The current report data is copied with period DAY and the clicked date; if
                // getCalendarReportData() returns null, the stored argument is null.
                it.putParcelable("calendardata", this@CalendarMonthFragment.getCalendarReportData()?.copy(
                        period = CalendarPageViewModel.TimePeriod.DAY,
                        date = date))
                this@CalendarMonthFragment.arguments?.run {
                    getString("viewId")?.let { viewId ->
                        it.putString("viewId", viewId)
                    }
                }
            }
            arguments = bundle
        }

        // commitAllowingStateLoss lets the switch go through even after the host has saved its
        // state; if parentFragment or its fragmentManager is null, nothing happens.
        parentFragment?.fragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                ?.replace(R.id.content_fragment, fragment)
                ?.addToBackStack(null)
                ?.commitAllowingStateLoss()
    }

}
