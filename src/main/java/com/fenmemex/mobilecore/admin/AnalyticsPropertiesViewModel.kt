/*
 * Keeps the property list for the screen and loads it from PropertiesAPI on a background thread;
 * sort and filter data come straight from the same API object. The first read of data starts a
 * load when there is no value yet, and refresh starts another. Each load posts its result to
 * properties, and observers of data receive it on the main thread.
 */
package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.PropertiesAPI
import com.fenmemex.mobilecore.admin.data.Property
import com.fenmemex.mobilecore.admin.data.SortData
import java.util.concurrent.Executors

class AnalyticsPropertiesViewModel(val api: PropertiesAPI = PropertiesAPI()) : SortAndFilterAbstractViewModel() {

    /**
     * Mutable only inside this class; outside code sees it read-only through data.
     */
    private val properties = MutableLiveData<List<Property>>()

    val data: LiveData<List<Property>>
        get() {
            if (properties.value == null) {
                loadPropertiesAsync()
            }
            return properties
        }

    override fun refresh() {
        loadPropertiesAsync()
    }

    private fun loadPropertiesAsync() {
        // Each call makes its own one-thread executor. shutdown still lets the submitted task
        // finish before that thread ends. postValue is needed because the result is produced on
        // the background thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit(Runnable {
            properties.postValue(api.loadProperties())
        })
        executor.shutdown()
    }

    override fun getSortData(): SortData {
        return api.sortData
    }

    override fun loadFilterData(): FilterData {
        return api.loadFilterData()
    }

    override fun getFilterData(): FilterData {
        return api.filterData
    }
}
