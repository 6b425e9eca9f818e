/*
 * Loads the full property list in one request, with no paging, using the current sort field,
 * direction and filter params, and parses each result into a Property. sortData and filterData are
 * mutable state: callers change them and call loadProperties again. loadFilterData fetches the
 * header endpoint with the current filter params and stores the updated FilterData, so later loads
 * use it.
 */
package com.fenmemex.mobilecore.admin.data

import android.content.Context

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.toJSONObject

class PropertiesAPI(private val netInteract: NetInteract = NetInteract.getInstance()
                    , private val context: Context = RunningApp.getContext()) {
    var sortData : SortData = initSortData()
    var filterData : FilterData = FilterData()
    private val filtersAPI = FiltersAPI(netInteract, context)

    fun loadProperties() : List<Property> {
        val sortField = sortData.selectedField.value
        val sortDir = sortData.direction()
        val filterParams = filterData.urlParams()
        val url = "/system-analytics/properties/data?sortField=$sortField&sortDirection=$sortDir" + filterParams
        val json = netInteract.requestText(url, NetInteract.AuthType.SSO).toJSONObject()
        if (json != null) {
            // Here results is an array at the top level, unlike the history feed, where it is an
            // object that wraps props and a count.
            val jsonArray = json.optJSONArray("results")
            val props = arrayListOf<Property>()
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    val name = item.optString("name")
                    val value = item.optString("currentValue")
                    val host = item.optString("host")
                    val component = item.optString("component")
                    val group = item.optString("group")
                    val validRange = item.optString("validRange")
                    // optBoolean returns false for a missing field, so an absent flag reads as
                    // disabled.
                    val validationOn = item.optBoolean("validationEnabled")
                    val notificationOn = item.optBoolean("notificationEnabled")
                    val description = item.optString("description")
                    val dimension = item.optString("dimension")
                    props += Property(name, value, host, component, group, validRange, validationOn, notificationOn
                            , description, dimension)
                }
            }
            return props
        }
        // A response that does not parse gives an empty list, the same as having no properties.
        return listOf()
    }

    fun loadFilterData() : FilterData {
        // urlParams is given "?" because this header URL has no query string yet.
        val url = "/system-analytics/properties/header" + filterData.urlParams("?")
        val filters = filtersAPI.loadFilters(url)
        filterData = filterData.update(filters)
        return filterData
    }

    private fun initSortData() : SortData {
        val fields = listOf(
            sPair(R.string.sort_host, "host"),
            sPair(R.string.sort_component, "component"),
            sPair(R.string.sort_group, "group"),
            sPair(R.string.sort_property, "name"),
            sPair(R.string.sort_validation_enabled, "validationEnabled"),
            sPair(R.string.sort_notification_enabled, "notificationEnabled")
        )

        // Starts on the first field, host, while NotificationsAPI starts on its last field. Both
        // sort in descending order by default.
        return SortData(fields, fields.first(), SortData.Direction.DESCEND)
    }

    private fun sPair(displayRes: Int, value: String) : DataPair = DataPair(context.getString(displayRes), value)
}
