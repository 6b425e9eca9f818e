/*
 * Serves pages of notification history. load builds a query from the date window, sort choice,
 * filter params and the requested index and size. It then parses the returned props into
 * Notification objects and pairs them with the server's total count. sortData, filterData,
 * startDate and endDate are mutable state that callers set before calling load. loadFilterData
 * refreshes filterData from the header endpoint for the same window, and later loads build their
 * params from the result. The date window starts as whatever last7days returns for a calendar in
 * the NetInteract time zone and locale.
 */
package com.fenmemex.mobilecore.admin.data

import android.content.Context

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.admin.last7days
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.toJSONObject

import java.util.Calendar

class NotificationsAPI(private val netInteract: NetInteract = NetInteract.getInstance()
                      , private val context: Context = RunningApp.getContext()
                      ) : RemoteDataSource.PositionalApi<Notification> {

    var sortData : SortData = initSortData()
    var filterData : FilterData = FilterData()
    var startDate : Long = 0
    var endDate : Long = 0

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this block runs after
     * sortData and filterData are set and before filtersAPI is created. The zero defaults above
     * are always replaced here.
     */
    init {
        val (start, end) = defaultDates()
        startDate = start
        endDate = end
    }

    private val filtersAPI = FiltersAPI(netInteract, context)

    override fun load(startIndex: Int, fetchSize: Int): Pair<List<Notification>, Int> {
        val sortField = sortData.selectedField.value
        val sortDir = sortData.direction()
        val filterParams = filterData.urlParams()
        val url = "/system-analytics/history/data?startDate=$startDate&endDate=$endDate" +
                "&sortField=$sortField&sortDirection=$sortDir&startIndex=$startIndex&fetchSize=$fetchSize" + filterParams
        val json = netInteract.requestText(url, NetInteract.AuthType.SSO).toJSONObject()
        if (json != null) {
            val jsonArray = json.optJSONObject("results")?.optJSONArray("props")
            // A missing results object gives a totalCount of 0, and optInt also returns 0 when the
            // field is absent.
            val totalCount = json.optJSONObject("results")?.optInt("totalCount") ?: 0
            val alerts = arrayListOf<Notification>()
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    val id = item.optString("id")
                    val name = item.optString("name")
                    val host = item.optString("host")
                    val component = item.optString("component")
                    val group = item.optString("group")
                    val validRange = item.optString("validRange")
                    val startDate = item.optLong("startDate")
                    // isNull is true both for an explicit JSON null and for an absent key, so
                    // recipients is null in either case. The other fields fall back to empty
                    // strings or 0.
                    val recipients = if (item.isNull("recipients")) null else item.optString("recipients")
                    alerts += Notification(id, name, host, component, group, validRange, startDate, recipients)
                }
            }
            return alerts to totalCount
        }

        // A response that does not parse gives an empty page with a count of 0, the same as an
        // empty result.
        return listOf<Notification>() to 0
    }

    private fun defaultDates() : kotlin.Pair<Long, Long> {
        return last7days(newCalendar())
    }

    private fun newCalendar() : Calendar = Calendar.getInstance(netInteract.timeZone, netInteract.locale)

    private fun initSortData() : SortData {
        val fields = listOf(
                sPair(R.string.sort_host, "host"),
                sPair(R.string.sort_component, "component"),
                sPair(R.string.sort_group, "group"),
                sPair(R.string.sort_property, "name"),
                sPair(R.string.sort_validation_date, "validationDate")
        )

        // Sorting starts on the last field, validation date, in descending order.
        return SortData(fields, fields.last(), SortData.Direction.DESCEND)
    }

    private fun sPair(displayRes: Int, value: String) : DataPair = DataPair(context.getString(displayRes), value)

    fun loadFilterData() : FilterData {
        // Passes "&" because this query string already has parameters. PropertiesAPI passes "?"
        // because its header URL has none.
        val url = "/system-analytics/history/header?startDate=$startDate&endDate=$endDate" + filterData.urlParams("&")
        val filters = filtersAPI.loadFilters(url)
        // The result of update replaces filterData, so the next load builds its filter params from
        // it.
        filterData = filterData.update(filters)
        return filterData
    }
}
