/*
 * Holds the loaded calendar page for one CalendarReportData.Data and loads it through
 * CalendarReportAPI on a background thread, publishing the results as CalendarData in LiveData.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors

class CalendarPageViewModel(
        val data: CalendarReportData.Data,
        val api: CalendarReportAPI = CalendarReportAPI()
) : ViewModel() {

    val calendarLiveData = MutableLiveData<CalendarData>()

    fun getLiveData(): LiveData<CalendarData> {
        // Only the first caller triggers a load; later calls just get the same LiveData.
        if (calendarLiveData.value == null) {
            calendarLiveData.value = CalendarData.Refreshing
            loadCalendarAsync()
        }
        return calendarLiveData
    }

    private fun loadCalendarAsync() {
        val executor = Executors.newSingleThreadExecutor()
        // A new one-thread executor is made for each load; shutdown still lets the submitted task
        // finish.
        executor.submit {
            loadCalendar()
        }
        executor.shutdown()
    }

    private fun loadCalendar() {
        val calendarData = api.loadCalendarPage(data)
        // postValue is used because this runs off the main thread.
        calendarLiveData.postValue(calendarData)
    }

    fun refresh() {
        val value = calendarLiveData.value
        // Existing events stay visible, flagged as refreshing, while the reload runs.
        calendarLiveData.postValue(if (value is CalendarData.Data) {
            CalendarData.Data(value.list, value.date, refreshing = true)
        } else {
            CalendarData.Data(emptyList(), data.date, refreshing = true)
        })
        loadCalendarAsync()
    }

    enum class TimePeriod {
        MONTH, WEEK, DAY
    }

}
