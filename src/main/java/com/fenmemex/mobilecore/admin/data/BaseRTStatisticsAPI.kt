/*
 * Base for statistics screens that load report data and filter headers over SSO-authenticated
 * requests. It keeps the chosen report type, date range, totalling interval, top-N count and
 * current filters as mutable state; getParams snapshots that state into a StatisticsParams, which
 * subclasses turn into a URL through constructUrl. After each load, filters parsed from the
 * response header are merged into a FilterData, and some are disabled when the report type needs
 * another filter chosen first. The top-level extensions turn the header object into Filter lists
 * of DataPairs.
 */
package com.fenmemex.mobilecore.admin.data

import com.fenmemex.mobilecore.admin.last7days
import com.fenmemex.mobilecore.client.DateParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.toJSONObject
import org.json.JSONArray
import org.json.JSONObject

abstract class BaseRTStatisticsAPI(private val netInteract: NetInteract = NetInteract.getInstance()) {
    /**
     * Runs during construction, before globalODAdmin's initialiser, so that flag reads false here
     * and admin-only types are excluded. It also calls the subclass's initReportTypes before the
     * subclass's own fields are set, and first() throws if no type survives.
     */
    var reportType = getReportTypes().first()
    var startDate: Long = 0L
    var endDate: Long = 0L
    val tsTypes = listOf(
            DataPair(hourly, SELECT_TOTAL_BY_HOUR),
            DataPair(daily, SELECT_TOTAL_BY_DAY),
            DataPair(weekly, SELECT_TOTAL_BY_WEEK),
            DataPair(monthly, SELECT_TOTAL_BY_MONTH))
    /**
     * Daily totalling is the default; the !! throws only if no entry above has the value "day".
     */
    var tsType = tsTypes.firstOrNull { it.value == SELECT_TOTAL_BY_DAY }!!
    var nNumber = DEFAULT_TOP_N_NUMBER
    var filterData: FilterData = FilterData()
    /**
     * Set from each loadData response; getReportTypes reads it, so later getParams calls can
     * include admin-only report types.
     */
    var globalODAdmin = false

    abstract fun initReportTypes(): List<ReportType>

    private fun getReportTypes(): List<ReportType> =
            initReportTypes().filterNot { !globalODAdmin && it.forGlobalODAdminOnly }

    /**
     * Runs after the property initialisers above and replaces the zero dates with the range
     * last7days gives for the current calendar.
     */
    init {
        val calendar = DateParser.newCalendar()
        val dates = last7days(calendar)
        startDate = dates.first
        endDate = dates.second
    }

    abstract fun constructUrl(request: String, params: StatisticsParams): String

    /**
     * Returns results.content as a JSON string, or null when the response does not parse as a JSON
     * object. If results or content is missing, the local is null and the string "null" is
     * returned.
     */
    fun loadData(): String? {
        var url = constructUrl("alldata", getParams())
        url += filterData.urlParams()
        val text = netInteract.requestText(url, NetInteract.AuthType.SSO)
        val json = text.toJSONObject()

        return if (json != null) {
            val results: JSONArray? = json.optJSONObject("results")?.optJSONArray("content")
            // Keeps the previous flag when results is absent; a results object without the key
            // gives false.
            globalODAdmin = json.optJSONObject("results")?.optBoolean("globalODAdmin") ?: globalODAdmin
            // getParams is called after the flag update, so the report type list in these params
            // reflects it.
            filterData = updateFilters(filterData, json, getParams())

            results.toString()
        } else {
            null
        }
    }

    /**
     * Unlike loadData, params and filters come from the caller and this object's filterData field
     * is not reassigned; returns the merged filters, or null if the response is not a JSON object.
     */
    fun loadHeader(params: StatisticsParams, filterData: FilterData): FilterData? {
        var url = constructUrl("header", params)
        url += filterData.urlParams()
        val text = netInteract.requestText(url, NetInteract.AuthType.SSO)
        val json = text.toJSONObject()

        return if (json != null) {
            updateFilters(filterData, json, params)
        } else {
            null
        }
    }

    /**
     * Each filter's disabled flag is recomputed against the merged set, so selections kept through
     * the merge decide the result.
     */
    private fun updateFilters(filterData: FilterData, jsonObject: JSONObject, params: StatisticsParams): FilterData {
        val newFilterData = filterData.update(jsonObject.parseFilters())
        for (filter in newFilterData.filters) {
            filter.disabled = shouldDisableFilter(newFilterData, filter, params.reportType.id)
        }
        return newFilterData
    }

    /**
     * Disables a filter when the report is scoped to a namespace, solution or user and that
     * scoping filter has no selection yet. Example: with TOP_N_REPORTS_FOR_USER_BY_ACCESS and no
     * userId selected, reportId, namespaceId and solutionId are disabled while userId stays
     * enabled. Filter names without a rule are never disabled.
     */
    private fun shouldDisableFilter(filterData: FilterData, filter: FilterData.Filter, reportType: String): Boolean {
        return when (filter.name.value) {
            "reportId" -> (reportType == TOP_N_REPORTS_FOR_NAMESPACE_BY_ACCESS && isNotSelected(filterData, "namespaceId"))
                        || (reportType == TOP_N_REPORTS_FOR_NAMESPACE_BY_DURATION && isNotSelected(filterData, "namespaceId"))
                        || (reportType == TOP_N_REPORTS_FOR_SOLUTION_BY_ACCESS && isNotSelected(filterData, "solutionId"))
                        || (reportType == TOP_N_REPORTS_FOR_SOLUTION_BY_DURATION && isNotSelected(filterData, "solutionId"))
                        || (reportType == TOP_N_REPORTS_FOR_USER_BY_ACCESS && isNotSelected(filterData, "userId"))
                        || (reportType == TOP_N_REPORTS_FOR_USER_BY_DURATION && isNotSelected(filterData, "userId"))
            "namespaceId" -> (reportType == TOP_N_REPORTS_FOR_SOLUTION_BY_ACCESS && isNotSelected(filterData, "solutionId"))
                        || (reportType == TOP_N_REPORTS_FOR_SOLUTION_BY_DURATION && isNotSelected(filterData, "solutionId"))
                        || (reportType == TOP_N_REPORTS_FOR_USER_BY_ACCESS && isNotSelected(filterData, "userId"))
                        || (reportType == TOP_N_REPORTS_FOR_USER_BY_DURATION && isNotSelected(filterData, "userId"))
            "solutionId" -> (reportType == TOP_N_REPORTS_FOR_NAMESPACE_BY_ACCESS && isNotSelected(filterData, "namespaceId"))
                        || (reportType == TOP_N_REPORTS_FOR_NAMESPACE_BY_DURATION && isNotSelected(filterData, "namespaceId"))
                        || (reportType == TOP_N_REPORTS_FOR_USER_BY_ACCESS && isNotSelected(filterData, "userId"))
                        || (reportType == TOP_N_REPORTS_FOR_USER_BY_DURATION && isNotSelected(filterData, "userId"))
            "userId" -> (reportType == TOP_N_REPORTS_FOR_NAMESPACE_BY_ACCESS && isNotSelected(filterData, "namespaceId"))
                    || (reportType == TOP_N_REPORTS_FOR_NAMESPACE_BY_DURATION && isNotSelected(filterData, "namespaceId"))
                    || (reportType == TOP_N_REPORTS_FOR_SOLUTION_BY_ACCESS && isNotSelected(filterData, "solutionId"))
                    || (reportType == TOP_N_REPORTS_FOR_SOLUTION_BY_DURATION && isNotSelected(filterData, "solutionId"))
            else -> false
        }
    }

    /**
     * True both when no filter has this name and when it exists with a null selection.
     */
    private fun isNotSelected(filterData: FilterData, filterId: String) = filterData.filters.firstOrNull { it.name.value == filterId }?.selected == null

    fun setDates(dates: Pair<Long, Long>) {
        startDate = dates.first
        endDate = dates.second
    }

    /**
     * getReportTypes is evaluated on each call, so the list follows globalODAdmin at that moment.
     */
    fun getParams() = StatisticsParams(reportType, getReportTypes(), startDate, endDate, tsType, tsTypes, nNumber)

    /**
     * A null or unknown value leaves the current interval unchanged.
     */
    fun setTotalBy(value: String?) {
        tsType = tsTypes.firstOrNull { it.value == value } ?: tsType
    }

    companion object {
        const val daily = "daily"
        const val weekly = "weekly"
        const val monthly = "monthly"
        const val hourly = "hourly"

        const val SELECT_TOTAL_BY_DAY = "day"
        const val SELECT_TOTAL_BY_WEEK = "week"
        const val SELECT_TOTAL_BY_MONTH = "month"
        const val SELECT_TOTAL_BY_HOUR = "hour"
        const val DEFAULT_TOP_N_NUMBER = 5
        const val GRAPH_LABEL_COUNT = "Count"
        const val GRAPH_LABEL_SECONDS = "Seconds"
        const val GRAPH_LABEL_MINUTES = "Minutes"

        const val ACCESS = "ACCESS"
        const val DURATION = "DURATION"
        const val USERS = "USERS"

        const val TOP_N_APPS_BY_ACCESS = "TOP_N_APPS_BY_ACCESS"
        const val TOP_N_APPS_BY_DURATION = "TOP_N_APPS_BY_DURATION"
        const val TOP_N_SOLUTIONS_BY_ACCESS = "TOP_N_SOLUTIONS_BY_ACCESS"
        const val TOP_N_SOLUTIONS_BY_DURATION = "TOP_N_SOLUTIONS_BY_DURATION"
        const val TOP_N_PRODUCTS_BY_ACCESS = "TOP_N_PRODUCTS_BY_ACCESS"
        const val TOP_N_PRODUCTS_BY_DURATION = "TOP_N_PRODUCTS_BY_DURATION"
        const val TOP_N_USERS_BY_ACCESS = "TOP_N_USERS_BY_ACCESS"
        const val TOP_N_USERS_BY_DURATION = "TOP_N_USERS_BY_DURATION"
        const val TOP_N_ORCHESTRATIONS_BY_ACCESS = "TOP_N_ORCHESTRATIONS_BY_ACCESS"
        const val TOP_N_ORCHESTRATIONS_BY_DURATION = "TOP_N_ORCHESTRATIONS_BY_DURATION"
        const val TOP_N_REPORTS_BY_ACCESS = "TOP_N_REPORTS_BY_ACCESS"
        const val TOP_N_REPORTS_BY_DURATION = "TOP_N_REPORTS_BY_DURATION"
        const val TOP_N_REPORTS_FOR_USER_BY_ACCESS = "TOP_N_REPORTS_FOR_USER_BY_ACCESS"
        const val TOP_N_REPORTS_FOR_USER_BY_DURATION = "TOP_N_REPORTS_FOR_USER_BY_DURATION"
        const val TOP_N_REPORTS_FOR_SOLUTION_BY_ACCESS = "TOP_N_REPORTS_FOR_SOLUTION_BY_ACCESS"
        const val TOP_N_REPORTS_FOR_SOLUTION_BY_DURATION = "TOP_N_REPORTS_FOR_SOLUTION_BY_DURATION"
        const val TOP_N_REPORTS_FOR_NAMESPACE_BY_ACCESS = "TOP_N_REPORTS_FOR_NAMESPACE_BY_ACCESS"
        const val TOP_N_REPORTS_FOR_NAMESPACE_BY_DURATION = "TOP_N_REPORTS_FOR_NAMESPACE_BY_DURATION"
        const val TOP_N_NAMESPACES_BY_ACCESS = "TOP_N_NS_BY_ACCESS"
        const val TOP_N_NAMESPACES_BY_DURATION = "TOP_N_NS_BY_DURATION"

        const val REPORT_USERS = "REPORT_USERS"

        const val nApplications = "Number of Applications"
        const val nUsers = "Number of Users"
        const val nProducts = "Number of Products"
        const val nOrchestrations = "Number of Orchestrations"
        const val nReports = "Number of Reports"
        const val nNamespaces = "Number of Namespaces"
    }
}

/**
 * A missing results or header object gives an empty list.
 */
fun JSONObject.parseFilters(): List<FilterData.Filter> {
    return optJSONObject("results")?.optJSONObject("header")?.parseFiltersFromHeader() ?: emptyList()
}

/**
 * Each header key becomes one Filter whose name pairs a display label with a query key; a key
 * whose value is neither an array nor an object, or gives an empty list, yields no filter.
 */
private fun JSONObject.parseFiltersFromHeader() =
    keys().asSequence().map { key ->
        val name = DataPair(key.filterDisplay(), this.singularKey(key))
        val list = this.optJSONArray(key)?.dataPairList()
            ?: this.optJSONObject(key)?.dataPairList()
            ?: emptyList()
        FilterData.Filter(name, list)
    }.filterNot { it.list.isEmpty() }.toList()

/**
 * A users entry sent as an object rather than an array gets the key "user" instead of "userId".
 */
private fun JSONObject.singularKey(key: String) = if (key.singularKey() == "userId" && this.optJSONObject(key) != null) "user" else key.singularKey()
/**
 * Unrecognised keys map to an empty string, as they also do for display labels below.
 */
private fun String.singularKey() = when (this) {
    "products" -> "product"
    "solutions" -> "solutionId"
    "orchs" -> "orch"
    "users" -> "userId"
    "namespaces" -> "namespaceId"
    "applications" -> "appId"
    "reports" -> "reportId"
    else -> ""
}

/**
 * Both solutions and applications display as Application.
 */
private fun String.filterDisplay() = when (this) {
    "products" -> "Product"
    "solutions" -> "Application"
    "orchs" -> "Orchestration"
    "users" -> "User"
    "namespaces" -> "Namespace"
    "applications" -> "Application"
    "reports" -> "Report"
    else -> ""
}

/**
 * Object items pair their name, with namespaceName appended in parentheses when present, with
 * their id; for example name "Sales", namespaceName "EU", id "7" gives ("Sales (EU)", "7"). Other
 * items use their string form for both parts.
 */
private fun JSONArray.dataPairList(): List<DataPair> =
        (0 until length()).map { i ->
            val item = optJSONObject(i)
            if (item != null) {
                DataPair("${item.optString("name")}${item.optString("namespaceName", null)?.let { " ($it)" } ?: ""}", item.optString("id"))
            } else {
                optString(i)?.let { DataPair(it, it) }
            }
        }.filterNotNull()

/**
 * Each key becomes a pair of its value as text and the key itself, so the key is the pair's value.
 */
private fun JSONObject.dataPairList(): List<DataPair> =
    keys().asSequence().map {
        DataPair(this.optString(it, it), it )
    }.toList()
