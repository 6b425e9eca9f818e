/*
 * Loads notifications in pages of 25 without placeholders through a LiveData that builds a new
 * RemoteDataSource each time the current one is invalidated. It also exposes the api's date range,
 * sort data and filter data.
 */
package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.Notification
import com.fenmemex.mobilecore.admin.data.NotificationsAPI
import com.fenmemex.mobilecore.admin.data.RemoteDataSource
import com.fenmemex.mobilecore.admin.data.SortData

class AnalyticsNotificationsViewModel(val api: NotificationsAPI = NotificationsAPI()) : SortAndFilterAbstractViewModel() {

    private val pageSize = 25

    /**
     * A new RemoteDataSource is created on every invalidation, and each one shares the same api
     * object.
     */
    private val factory = object : DataSource.Factory<Int, Notification>() {
        override fun create(): DataSource<Int, Notification> {
            return RemoteDataSource(api)
        }
    }

    private val config = PagedList.Config.Builder()
            .setPageSize(pageSize)
            .setEnablePlaceholders(false)
            .build()

    val data: LiveData<PagedList<Notification>>

    init {
        data = LivePagedListBuilder(factory, config).build()
    }

    override fun refresh() {
        // Nothing happens until a first list exists.
        data.value?.dataSource?.invalidate()
    }

    override fun getSortData(): SortData
        = api.sortData

    var dateRange: Pair<Long, Long>
        get() = Pair(api.startDate, api.endDate)
        set(value) {
            // The dates go to the api before refresh, so the data source made after invalidation
            // is built once the new range is set.
            api.startDate = value.first
            api.endDate = value.second
            loadFiltersAsync()
            refresh()
        }

    override fun loadFilterData(): FilterData = api.loadFilterData()

    override fun getFilterData(): FilterData
        = api.filterData
}
