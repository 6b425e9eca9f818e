/*
 * Shows a report as a list of rows, loaded page by page through `api`, 25 rows to a page with no
 * placeholders. `refresh` invalidates the current data source, and the paging factory then builds
 * a new one over the same `api`. With auto reload on, sort changes go straight into `api`'s own
 * sort object and reload at once. With it off, they wait in `_sortData` and the editable params
 * until `applyParams` copies them into `api`. Header filter data loads on a separate single thread
 * and is posted back.
 */
package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.RemoteDataSource
import com.fenmemex.mobilecore.admin.data.ReportData
import com.fenmemex.mobilecore.admin.data.ReportTableAPI
import com.fenmemex.mobilecore.admin.data.ReportType
import com.fenmemex.mobilecore.admin.data.SortData
import com.fenmemex.mobilecore.admin.data.StatisticsParams

import androidx.lifecycle.Observer

import java.util.concurrent.Executors

class ReportsTableViewModel(val api: ReportTableAPI = ReportTableAPI()) : BaseStatisticsViewModel(),
    SortableViewModel {

    private val pageSize = 25
    /**
     * Each `create` returns a fresh `RemoteDataSource`. After `refresh` invalidates the old
     * source, the paged list asks this factory for a new one and starts loading again from the
     * first page.
     */
    private val factory = object : DataSource.Factory<Int, ReportData>() {
        override fun create(): DataSource<Int, ReportData> {
            return RemoteDataSource(api)
        }
    }
    private val config: PagedList.Config = PagedList.Config.Builder()
        .setPageSize(pageSize)
        .setEnablePlaceholders(false)
        .build()
    private val reports: LiveData<PagedList<ReportData>> = LivePagedListBuilder(factory, config).build()

    /**
     * Header loads run one at a time, off the main thread. `onCleared` shuts this executor down.
     */
    private val headerExecutor = Executors.newSingleThreadExecutor()

    val data: LiveData<PagedList<ReportData>>
        get() = reports

    override fun getActualParams(): StatisticsParams {
        return api.getParams()
    }

    override fun getActualParamsLiveData(): LiveData<StatisticsParams> {
        // Each new paged list, for example after a refresh, makes observers receive `api`'s params
        // as they stand at that moment.
        return Transformations.map(reports) { api.getParams() }
    }

    override fun refresh() {
        // This does nothing until the first paged list has been built, because `value` is null
        // before then.
        reports.value?.dataSource?.invalidate()
    }

    override fun refreshHeader() {
        headerExecutor.submit {
            // With no editable params the task returns without loading anything. It uses
            // `postValue` because it runs on the executor thread.
            val filterData = api.loadHeader(editableParams.value ?: return@submit, currentFilterData())
            this.filterData.postValue(filterData)
        }
    }

    override fun setActualReportType(type: ReportType) {
        api.reportType = type
        // The sort is read back from `api` after the type is set, so observers see `api`'s sort
        // for the new type.
        _sortData.value = api.sortData
    }

    override fun setEditableReportType(type: ReportType) {
        // The editable type only swaps the pending sort for that type's default, looked up by id.
        // `api` is untouched until `applyParams`.
        _sortData.value = api.defaultSorting(type.id)
    }

    fun getReportType(): ReportType {
        return api.reportType
    }

    override fun setActualDates(dates: Pair<Long, Long>) {
        api.setDates(dates)
    }

    private val _sortData = MutableLiveData<SortData?>()
    override val sortLiveData: LiveData<SortData>
        get() {
            // On first read, the pending sort is seeded from `api`.
            if (_sortData.value == null) {
                _sortData.value = api.sortData
            }
            return _sortData as LiveData<SortData>
        }

    override fun selectSortField(field: DataPair) {
        // With auto reload on, `getSortData` returns `api`'s own object, so this mutates `api`
        // directly. Setting the same object again re-notifies observers.
        getSortData().selectSortField(field)
        _sortData.value = getSortData()
        if (autoReloadLiveData.value == true) {
            refresh()
        }
    }

    override fun toggleSort() {
        // This follows the same path as `selectSortField`, but flips the direction.
        getSortData().toggleDirection()
        _sortData.value = getSortData()
        if (autoReloadLiveData.value == true) {
            refresh()
        }
    }

    // Pending sorting is only kept while auto reload is off
    fun getSortData(): SortData {
        return if (autoReloadLiveData.value == true || _sortData.value == null) {
            api.sortData
        } else {
            _sortData.value!!
        }
    }

    /**
     * With auto reload on, every new paged list copies `api`'s filter data into `filterData`.
     */
    private val reportsObserver = Observer<PagedList<ReportData>> {
        if (autoReloadLiveData.value == true) {
            filterData.value = getActualFilterData()
        }
    }

    override fun getFilterLiveData(): LiveData<FilterData> {
        if (filterData.value == null) {
            // `observeForever` has no lifecycle owner, so `onCleared` must remove this observer.
            reports.observeForever(reportsObserver)
        }
        return super.getFilterLiveData()
    }

    override fun getActualFilterData(): FilterData {
        return api.filterData
    }

    override fun applyParams() {
        // Null filter or sort values keep what `api` already holds. `refresh` runs even when there
        // are no editable params.
        editableParams.value?.also { p ->
            api.reportType = p.reportType
            api.startDate = p.startDate
            api.endDate = p.endDate
            api.filterData = filterData.value ?: api.filterData
            api.sortData = _sortData.value ?: api.sortData
        }
        refresh()
    }

    override fun onCleared() {
        reports.removeObserver(reportsObserver)
        headerExecutor.shutdown()
        super.onCleared()
    }
}
