/*
 * Pages report statistics from a server endpoint for an admin list view. It keeps the current
 * report type, date range, sort settings and filters as mutable state, and each request reads that
 * state. load builds a URL from constructUrl plus sort, paging and filter parameters, parses the
 * JSON reports into ReportData, and replaces filterData with filters merged from the response.
 * Setting reportType to a different id resets sortData through defaultSorting. The date range
 * starts as last7days in the network client's time zone and locale, and setDates replaces it.
 */
package com.fenmemex.mobilecore.admin.data

import android.content.Context
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.admin.last7days
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.toJSONObject
import java.util.Calendar

class ReportTableAPI(private val netInteract: NetInteract = NetInteract.getInstance(),
                     private val context: Context = RunningApp.getContext()) : RemoteDataSource.PositionalApi<ReportData> {

    companion object {
        const val ALL_EXECUTED = "ALL_EXECUTED"
        const val NOT_EXECUTED = "NOT_EXECUTED"
    }

    /**
     * Replaced after every load that parses, so the next request sends the merged filters through
     * urlParams.
     */
    var filterData = FilterData()

    var startDate: Long
    var endDate: Long

    /**
     * Both bounds come from a single defaultDates call, so they share one calendar snapshot.
     */
    init {
        val dates = defaultDates()
        startDate = dates.first
        endDate = dates.second
    }

    val reportTypes = listOf(
            ReportType(ALL_EXECUTED, "All executed reports"),
            ReportType(NOT_EXECUTED, "All non-executed reports")
    )

    var reportType: ReportType = reportTypes.first()
        /**
         * A different id discards the user's chosen sort field and direction; assigning a type
         * with the same id keeps them.
         */
        set (value) {
            if (field.id != value.id) {
                sortData = defaultSorting(value.id)
            }
            field = value
        }

    /**
     * Pairs a localized label with the server sort field name; defaultSorting relies on the first
     * entry being report name and the last being run count.
     */
    private val sortList = listOf(
            sPair(R.string.rt_report_name, "reportName"),
            sPair(R.string.rt_author, "reportAuthor"),
            sPair(R.string.rt_created_on, "createdOn"),
            sPair(R.string.rt_last_run_by, "lastExecBy"),
            sPair(R.string.rt_last_run, "lastExecTime"),
            sPair(R.string.rt_average_duration, "avgExecTime"),
            sPair(R.string.rt_run_count, "execsCount")
    )

    private val excludeFromNotExecuted = listOf("lastExecBy", "avgExecTime", "execsCount")

    /**
     * Declared after reportType and sortList because Kotlin runs initializers in order, and
     * defaultSorting reads sortList.
     */
    var sortData = defaultSorting(reportType.id)

    override fun load(startIndex: Int, fetchSize: Int): Pair<List<ReportData>, Int> {
        val url = constructUrl("alldata", getParams()) +
        "&sortField=${sortData.selectedField.value}" +
        "&sortDirection=${sortData.direction()}" +
        "&startIndex=$startIndex" +
        "&fetchSize=$fetchSize" +
        filterData.urlParams()
        // A response that does not parse yields an empty page with total 0 and leaves filterData
        // unchanged.
        val response = netInteract.requestText(url, NetInteract.AuthType.SSO).toJSONObject() ?: return Pair(emptyList(), 0)
        val reports = response.optJSONObject("results")?.optJSONObject("content")?.optJSONArray("reports")
        // A missing results or content object, or a missing totalCount, gives 0.
        val totalCount = response.optJSONObject("results")?.optJSONObject("content")?.optInt("totalCount") ?: 0
        val result = mutableListOf<ReportData>()
        if (reports != null) {
            for (index in 0 until reports.length()) {
                val item = reports.getJSONObject(index)
                result += ReportData(
                        id = item.optInt("id"),
                        name = item.optString("name"),
                        author = item.optString("author"),
                        createdDate = item.optLong("createdDate"),
                        lastExecutedDate = when (reportType.id) {
                            // For NOT_EXECUTED the value is multiplied by 1000, so 1700000000
                            // becomes 1700000000000; other types keep the value as sent.
                            NOT_EXECUTED -> item.optLong("lastExecutedDate") * 1000
                            else -> item.optLong("lastExecutedDate")
                        },
                        lastExecutedBy = item.optString("lastExecutedBy"),
                        count = item.optInt("count"),
                        avgExecTime = item.optDouble("avgExecTime")
                )
            }
        }
        // update filters
        filterData = filterData.update(response.parseFilters())
        return Pair(result, totalCount)
    }

    /**
     * Uses the caller's params and filters, not this object's, and changes no state; returns null
     * when the response does not parse.
     */
    fun loadHeader(params: StatisticsParams, filterData: FilterData): FilterData? {
        val url = constructUrl("header", params) + filterData.urlParams()
        val info = netInteract.requestText(url, NetInteract.AuthType.SSO).toJSONObject()
        return info?.let {
            filterData.update(it.parseFilters())
        }
    }

    fun constructUrl(request: String, params: StatisticsParams): String {
        // The reportType query value is taken from params.graphType.
        return "/commonsvc/statistics/report/$request?startDate=${params.startDate}&endDate=${params.endDate}&reportType=${params.graphType}"
    }

    fun setDates(dates: Pair<Long, Long>) {
        startDate = dates.first
        endDate = dates.second
    }

    private fun defaultDates(): Pair<Long, Long> {
        val calendar = Calendar.getInstance(netInteract.timeZone, netInteract.locale)
        return last7days(calendar)
    }

    fun defaultSorting(reportId: String): SortData {
        return when (reportId) {
            NOT_EXECUTED -> {
                // Leaves four fields: report name, author, created on and last run.
                val list = sortList.filter { ! excludeFromNotExecuted.contains(it.value) }
                SortData(
                        list,
                        sortList.first(), // by name
                        SortData.Direction.ASCEND
                )
            }
            else -> {
                // Any id other than NOT_EXECUTED gets the full list, sorted by run count
                // descending.
                SortData(
                        sortList,
                        sortList.last(), // run count
                        SortData.Direction.DESCEND
                )
            }
        }
    }

    /**
     * Runs while sortList is being built, so context must be usable at construction.
     */
    private fun sPair (resource: Int, value: String) = DataPair(context.getString(resource), value)

    /**
     * Builds a new snapshot of the current type, type list and dates on each call.
     */
    fun getParams() = StatisticsParams(reportType, reportTypes, startDate, endDate)
}
