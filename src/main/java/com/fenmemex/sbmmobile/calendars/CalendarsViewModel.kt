/*
 * Keeps the calendar list for a screen in LiveData and loads it on a background thread.
 * getCalendarsData starts a load only while no value is set. refresh keeps the shown list with a
 * refreshing flag. onChangeApp swaps server and ids before loading. Each load copies server and
 * ids, then posts its result to the main looper.
 */
package com.fenmemex.sbmmobile.calendars

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenmemex.sbmmobile.ServerApp

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors

class CalendarsViewModel(private val api: CalendarsAPI = CalendarsAPI()) : ViewModel() {
    var serverApp: ServerApp? = null
    var calendarsId: Int = 0
    var parentId: Int = 0

    // Set from the UI thread with setValue; loader results are delivered back on the UI thread
    var calendars = MutableLiveData<CalendarsData>()

    /**
     * One worker thread, so loads run one at a time in the order they are submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loadGeneration = 0

    fun getCalendarsData(): LiveData<CalendarsData> {
        if(calendars.value == null) {
            calendars.value = Refreshing
            loadCalendarsAsync()
        }
        return calendars
    }

    private fun loadCalendarsAsync() {
        // Raising the counter drops any result still pending from an earlier load, so only the
        // newest request sets the value.
        val generation = ++loadGeneration
        val app = serverApp
        val parent = parentId
        val id = calendarsId
        executor.submit {
            val data = api.loadCalendars(app, parent, id)
            mainHandler.post {
                if (generation == loadGeneration) calendars.value = data
            }
        }
    }

    fun refresh() {
        val data = calendars.value
        if (data is Data)
            calendars.value = Data(data.list, refreshing = true)
        loadCalendarsAsync()
    }

    fun onChangeApp(serverApp: ServerApp, parentId: Int, calendarsId: Int) {
        this.serverApp = serverApp
        this.parentId = parentId
        this.calendarsId = calendarsId
        calendars.value = Refreshing
        loadCalendarsAsync()
    }

    override fun onCleared() {
        executor.shutdown()
    }

}
