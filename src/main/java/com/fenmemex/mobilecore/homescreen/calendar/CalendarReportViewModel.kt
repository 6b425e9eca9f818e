/*
 * Loads calendar report data through the API on a background thread and exposes it as one
 * LiveData. getLiveData starts a load only when nothing is held yet. refresh posts Refreshing at
 * once, then runs load on a new single-thread executor, and load posts the API result back with
 * postValue.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.Date
import java.util.concurrent.Executors

class CalendarReportViewModel(val api: CalendarReportAPI = CalendarReportAPI()) : ViewModel() {
    val calendarLiveData = MutableLiveData<CalendarReportData>()

    fun getLiveData(
        params: CalendarParams,
        date: Date? = null,
        period: CalendarPageViewModel.TimePeriod? = CalendarPageViewModel.TimePeriod.MONTH
    ): LiveData<CalendarReportData> {
        // Later calls reuse the held value, even a Refreshing one, so only refresh reloads.
        if (calendarLiveData.value == null) refresh(params, date, period)
        return calendarLiveData
    }

    fun refresh(
        params: CalendarParams,
        date: Date? = null,
        period: CalendarPageViewModel.TimePeriod? = CalendarPageViewModel.TimePeriod.MONTH,
        qarSuffix: String = ""
    ) {
        // Uses value rather than postValue, so refresh must run on the main thread; observers see
        // Refreshing before the result arrives.
        calendarLiveData.value = CalendarReportData.Refreshing
        loadAsync(params, date, period, qarSuffix)
    }

    private fun loadAsync(
        params: CalendarParams,
        date: Date? = null,
        period: CalendarPageViewModel.TimePeriod? = null,
        qarSuffix: String
    ) {
        // Keeps the API call off the main thread; every call gets a new executor, shut down once the call is done.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit { load(params, date, period, qarSuffix) }
        executor.shutdown()
    }

    fun load(
        params: CalendarParams,
        date: Date? = null,
        period: CalendarPageViewModel.TimePeriod?,
        qarSuffix: String
    ) {
        var data = api.loadInitialData(params, qarSuffix)
        calendarLiveData.postValue(
            when (data) {
                is CalendarReportData.Data ->
                    if (date != null || period != null) {
                        // Non-null arguments override the loaded date and period; for example, a
                        // null date with WEEK keeps the API's date but sets period to WEEK.
                        data = data.copy(
                            date = date ?: data.date, period = period ?: data.period
                        )
                        data
                    } else {
                        data
                    }
                else -> data
            }
        )
    }
}
