/*
 * Loads and shows one statistics chart, backed by the `api` that `newInstance` picks for the chart
 * type. Reading `data` the first time publishes a LOADING state and queues a load. Loads and
 * header loads share one single-thread executor, so they finish in the order they were submitted.
 * Setters for total-by and number either write to `api` and reload at once (auto reload on), or
 * edit the editable params and reload only the header (auto reload off). `applyParams` later
 * pushes the editable params into `api` and refreshes.
 */
package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.fenmemex.mobilecore.admin.data.ApplicationsAPI
import com.fenmemex.mobilecore.admin.data.BaseRTStatisticsAPI
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.OrchestrationsAPI
import com.fenmemex.mobilecore.admin.data.ReportGraphAPI
import com.fenmemex.mobilecore.admin.data.ReportType
import com.fenmemex.mobilecore.admin.data.StatisticsChartData
import com.fenmemex.mobilecore.admin.data.StatisticsChartType
import com.fenmemex.mobilecore.admin.data.StatisticsParams

import java.util.concurrent.Executors

class RuntimeStatisticsChartViewModel(val api: BaseRTStatisticsAPI) : BaseStatisticsViewModel() {

    /**
     * Data loads and header loads share this executor. A header load queued behind a data load
     * waits for it to finish.
     */
    private val loadExecutor = Executors.newSingleThreadExecutor()

    val chartData = MutableLiveData<StatisticsChartData>()
    val data: LiveData<StatisticsChartData>
        get() {
            if (chartData.value == null) {
                // The first access publishes LOADING with the current params before the load
                // starts. `setValue` requires the main thread.
                chartData.value = StatisticsChartData(StatisticsChartData.State.LOADING, api.getParams(), null)
                loadDataAsync()
            }
            return chartData
        }

    override fun refresh() {
        // If no chart data exists yet, the value stays null, but a load is still queued.
        chartData.value = chartData.value?.copy(StatisticsChartData.State.LOADING, api.getParams())
        loadDataAsync()
    }

    override fun refreshHeader() {
        loadExecutor.submit {
            val filterData = api.loadHeader(editableParams.value ?: return@submit, currentFilterData())
            this.filterData.postValue(filterData)
        }
    }

    private fun loadDataAsync() {
        loadExecutor.submit {
            val params = api.getParams()
            val data = api.loadData()
            // Runs off the main thread, so only postValue is used. api.getParams() is read before the
            // load, so the result carries the params it was loaded with.
            chartData.postValue(StatisticsChartData(StatisticsChartData.State.DONE, params, data))
            if (autoReloadLiveData.value == true) {
                // With auto reload on, `filterData` follows `api`'s filter data after each load.
                filterData.postValue(api.filterData)
            }
        }
    }

    override fun onCleared() {
        // `shutdown` stops new submissions, but already queued tasks still run.
        super.onCleared()
        loadExecutor.shutdown()
    }

    fun notifyReadyToConsumeData() {
        // This re-sets the same value, so current observers receive it again.
        chartData.value?.also { chartData.value = it }
    }

    override fun getActualParams(): StatisticsParams {
        return api.getParams()
    }

    override fun getActualParamsLiveData(): LiveData<StatisticsParams> {
        // The params come from the chart state, so they update when LOADING is set and again when
        // DONE is posted.
        return Transformations.map(chartData) { it.params }
    }

    override fun setActualReportType(type: ReportType) {
        api.reportType = type
    }

    override fun setActualDates(dates: Pair<Long, Long>) {
        api.setDates(dates)
    }

    override fun setTotalBy(value: String): Boolean {
        val rangeValid = paramsLiveData.value?.let {
            // If `paramsLiveData` has no value yet, the range counts as valid and the change goes
            // ahead.
            Pair(it.startDate, it.endDate).isDateRangeValid(value)
        } ?: true

        if (!rangeValid) return false

        // With auto reload off, the change only goes into the editable params. totalBy is null when no
        // ts type has this value.
        if (autoReloadLiveData.value != true) {
            val totalBy = api.tsTypes.firstOrNull { it.value == value }
            editableParams.value = editableParams.value?.copy(totalBy = totalBy)
            refreshHeader()
        } else {
            api.setTotalBy(value)
            refresh()
        }
        return true
    }

    override fun setNumber(number: Int) {
        // This uses the same split as `setTotalBy`: apply to `api` and reload, or edit the pending
        // params and reload only the header.
        if (autoReloadLiveData.value == true) {
            api.nNumber = number
            refresh()
        } else {
            editableParams.value = editableParams.value?.copy(number = number)
            refreshHeader()
        }
    }

    override fun getActualFilterData(): FilterData {
        return api.filterData
    }

    override fun applyParams() {
        editableParams.value?.also { p ->
            api.reportType = p.reportType
            api.setDates(Pair(p.startDate, p.endDate))
            // A null `totalBy` is passed through when no ts type was matched.
            api.setTotalBy(p.totalBy?.value)
            api.nNumber = p.number
            api.filterData = filterData.value ?: api.filterData
        }
        refresh()
    }

    companion object {

        fun newInstance(type: StatisticsChartType): RuntimeStatisticsChartViewModel {
            // Because this `when` covers the whole enum, a new chart type must add its API here.
            val api = when (type) {
                StatisticsChartType.APPLICATIONS -> ApplicationsAPI()
                StatisticsChartType.ORCHESTRATIONS -> OrchestrationsAPI()
                StatisticsChartType.REPORT_GRAPH -> ReportGraphAPI()
            }
            return RuntimeStatisticsChartViewModel(api)
        }

    }


}
