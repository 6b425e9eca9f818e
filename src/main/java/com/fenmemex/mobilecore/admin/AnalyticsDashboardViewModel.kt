/*
 * Keeps a list of analytics widgets in LiveData and refreshes each widget's value on its own
 * background thread. getWidgetsData loads the stored list on first use and starts one polling loop
 * per widget. add, move and delete each replace the list with a new WidgetsData tagged by a
 * ListEvent and save it through the api. A loop stops once its widget leaves the list or onCleared
 * clears running. Filter state lives in api.filterData, is mirrored into filterData and reloaded
 * off the main thread after each change, while a "propName" choice adds a widget instead.
 */
package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenmemex.mobilecore.admin.data.AnalyticsWidget
import com.fenmemex.mobilecore.admin.data.DashboardAPI
import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.ListEvent

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors

class AnalyticsDashboardViewModel(val api: DashboardAPI = DashboardAPI()) : ViewModel(),
    FilterableViewModel {
    /**
     * Written on the main thread and read by the polling threads, so it is volatile to make the
     * stop visible to them.
     */
    @Volatile
    private var running = true

    /**
     * lastEvent names the single change behind this list, so observers can redraw one row; it is
     * null for a full load or a delete.
     */
    class WidgetsData(val list: List<AnalyticsWidget>, val lastEvent: ListEvent? = null)

    val widgets = MutableLiveData<WidgetsData>()
    var paused = false

    private val filterData = MutableLiveData<FilterData>()

    fun getWidgetsData(): LiveData<WidgetsData> {
        // Loads only while the list is missing or empty, so repeated calls don't start duplicate
        // polling loops; it sets value directly, so it must run on the main thread.
        if (widgets.value?.list.isNullOrEmpty()) {
            widgets.value = WidgetsData(loadWidgets())
            widgets.value?.list?.forEach {
                startPolling(it)
            }
        }
        return widgets
    }


    fun add(widget: AnalyticsWidget) {
        val newList = widgets.value?.list?.plus(widget)
        if (newList != null) {
            // The new widget is last, so a list of 3 becomes 4 and the event is Added(3).
            widgets.value = WidgetsData(newList, ListEvent.Added(newList.size - 1))
        }

        startPolling(widget)
        storeWidgets()
    }

    fun move(from: Int, to: Int) {
        widgets.value?.list?.let {
            // Example: [A,B,C] with move(0,2) removes A to give [B,C], then inserts at 2 to give
            // [B,C,A]; an invalid from throws.
            val moving = it[from]
            widgets.value = WidgetsData(it.toMutableList().apply {
                removeAt(from)
                add(to, moving)
            }, ListEvent.Moved(from, to))
        }
        storeWidgets()
    }

    override fun onCleared() {
        super.onCleared()
        running = false
    }

    private fun startPolling(widget: AnalyticsWidget) {

        // Calling shutdown right after submit lets the loop finish and then ends the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {

            // contains uses equality, so removing an equal widget also stops this loop.
            while (running && widgets.value?.list?.contains(widget) == true) {
                // With no observers, loadValue is never called and the value is skipped.
                if (!widgets.hasActiveObservers() || !api.loadValue(widget)) {
                    api.skipValue(widget)
                }
                if (widget.refresh) {
                    // LiveData.value may only be set on the main thread, so the update is posted
                    // to the main looper.
                    Handler(Looper.getMainLooper()).post { widgets.value = refreshWidgetData(widget) }
                }
                Thread.sleep(2_000)
            }

        }
        executor.shutdown()
    }

    /**
     * Returns the same list with Updated(index); if the widget is gone, the current value is
     * returned unchanged.
     */
    private fun refreshWidgetData(widget: AnalyticsWidget): WidgetsData? {

        widgets.value?.list?.let {
            val index = it.indexOf(widget)
            if (index > -1) {
                return WidgetsData(it, ListEvent.Updated(index))
            }
        }

        return widgets.value
    }

    fun delete(widget: AnalyticsWidget) {
        // minus drops only the first equal widget.
        widgets.value?.list?.minus(widget)?.let {
            widgets.value = WidgetsData(it)
            storeWidgets()
        }

    }

    private fun storeWidgets() {

        api.storeWidgets(widgets.value?.list)
    }

    private fun loadWidgets(): List<AnalyticsWidget> {

        return api.loadWidgets()
    }

    override fun getFilterLiveData(): LiveData<FilterData> {
        if (filterData.value == null) {
            loadFiltersAsync(true)
        }

        return filterData
    }

    override fun addFilter(field: String, value: DataPair) {

        if (field == "propName") {
            addWidgetByProperty(value)
        } else {
            // The shared FilterData is changed in place and then set again to notify observers;
            // the options are then reloaded.
            getFilterData().addFilter(field, value)
            filterData.value = getFilterData()
            loadFiltersAsync()
        }
    }

    override fun removeFilter(field: String) {

        getFilterData().removeFilter(field)
        filterData.value = getFilterData()
        loadFiltersAsync()

    }

    private fun getFilterData(): FilterData {
        return api.filterData
    }

    private fun loadFiltersAsync(initHost: Boolean = false) {
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            var data = api.loadFilterData()
            // If a host now counts as selected, the data is loaded again so the other options
            // match it.
            if (initHost && selectHostByDefault(data)) {
                data = api.loadFilterData()
            }
            filterData.postValue(data)
        }
        executor.shutdown()

    }

    /**
     * Picks a host only when there is exactly one choice, so [h1] selects h1 and returns true,
     * while [h1,h2] with none selected returns false; a host selected earlier also returns true.
     */
    private fun selectHostByDefault(filterData: FilterData): Boolean {
        return findHostFilter(filterData)?.apply {
            if (selected == null) {
                selected = list.singleOrNull()
            }
        }?.selected != null
    }

    private fun addWidgetByProperty(pair: DataPair) {
        // Nothing is added while no host is selected.
        findHostFilter(getFilterData())?.selected?.let {
            add(AnalyticsWidget(pair, it))
        }
    }

    private fun findHostFilter(filterData: FilterData): FilterData.Filter? {
        return filterData.filters.firstOrNull {
            it.name.value == "host"
        }
    }
}
