/*
 * Builds SSO-authenticated analytics requests through NetInteract, copies the parsed JSON into
 * AnalyticsWidget fields, and keeps the widget list in SharedPreferences under a per-host,
 * per-user key. storeWidgets and loadWidgets share one JSON layout. loadFilterData sends the
 * current selections as query parameters. It then replaces filterData with the fetched filters and
 * keeps the selections that are still offered.
 */
package com.fenmemex.mobilecore.admin.data

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.toJSONObject
import org.json.JSONArray
import org.json.JSONObject

class DashboardAPI(private val netInteract: NetInteract = NetInteract.getInstance(), private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext())) {
    private val filtersAPI: FiltersAPI = FiltersAPI(netInteract)
    var filterData: FilterData = FilterData()

    fun loadValue(widget: AnalyticsWidget): Boolean {
        // Spaces in the label value become %20, so a label "CPU Load" is sent as
        // propName=CPU%20Load.
        val url = "/system-analytics/resources/getValue?propName=${widget.label.value.replace(" ", "%20")}&host=${widget.host.value}"
        netInteract.requestText(url, NetInteract.AuthType.SSO).toJSONObject()?.let { json ->
            val value = json.optJSONObject("results")?.optString("value")
            val yText = json.optJSONObject("results")?.optString("yText")
            val isCurrentValueValid = json.optJSONObject("results")?.optBoolean("isCurrentValueValid", true)
            val validRange = json.optJSONObject("results")?.optString("validRange","")
            // maxDisplayValue is set only when fixedScale is true, and is 0 if that key is absent;
            // otherwise it is null.
            val maxDisplayValue = if(json.optJSONObject("results")?.optBoolean("fixedScale",false)==true) json.optJSONObject("results")?.optInt("maxDisplayValue",0) else null
            // In org.json, optString gives an empty string for a missing key, so value is null
            // only when there is no results object; then false is returned.
            if (value != null) {
                widget.addValue(value)
                widget.isValid = isCurrentValueValid ?: widget.isValid
                widget.yText = yText ?: widget.yText
                widget.validRange = validRange
                widget.maxDisplayValue = maxDisplayValue
                return true
            }
        }
        return false
    }

    fun skipValue(widget: AnalyticsWidget) {
        widget.addValue("0")
    }

    fun storeWidgets(widgets: List<AnalyticsWidget>?) {
        val jWidgets: JSONArray = JSONArray()
        widgets?.forEach {
            jWidgets.put(JSONObject().apply {
                put("hostDisplay", it.host.display)
                put("hostValue", it.host.value)
                put("propertyDisplay", it.label.display)
                put("propertyValue", it.label.value)
            })
        }

        // A null list stores an empty array, replacing earlier widgets; apply writes in the
        // background.
        prefs.edit().putString(getWidgetsKey(), jWidgets.toString()).apply()
    }

    fun loadWidgets(): List<AnalyticsWidget> {
        val strWidgets = prefs.getString(getWidgetsKey(), null)

        if (strWidgets == null) return emptyList()

        val widgets = mutableListOf<AnalyticsWidget>()
        val jWidgets = JSONArray(strWidgets)
        for (i in 0 until jWidgets.length()) {
            val jWidget: JSONObject? = jWidgets.getJSONObject(i)
            if (jWidget != null) {
                // Each field falls back to the plain property or host key when its own key is
                // missing, giving display equal to value.
                widgets += AnalyticsWidget(DataPair(jWidget.optString("propertyDisplay", jWidget.optString("property")), jWidget.optString("propertyValue", jWidget.optString("property"))),
                                           DataPair(jWidget.optString("hostDisplay", jWidget.optString("host")), jWidget.optString("hostValue", jWidget.optString("host"))))
            }
        }

        return widgets
    }

    private fun getWidgetsKey(): String {
        // Host and username are lowercased, so case differences share one stored list.
        return "analitycs_widgets_${netInteract.hostWithoutScheme.toLowerCase()}_${netInteract.username.toLowerCase()}"
    }

    fun loadFilterData(): FilterData {
        // The prefix appears even with no selections, giving a URL ending in "?".
        val filtersURL = "/system-analytics/resources/header${filterData.urlParams("?")}"
        filterData = filterData.update(filtersAPI.loadFilters(filtersURL))

        return filterData
    }
}
