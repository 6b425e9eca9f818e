/*
 * Fetches a filter header document from the given URL with SSO auth and turns each array under its
 * "results" object into one filter. Each plural JSON key is mapped to a singular filter key, that
 * key to a localized label, and each array element to a display/value pair. The class keeps no
 * state between calls: NotificationsAPI and PropertiesAPI each own one instance and pass in their
 * own header URL.
 */
package com.fenmemex.mobilecore.admin.data

import android.content.Context

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.toJSONObject

import org.json.JSONArray

class FiltersAPI(private val netInteract: NetInteract = NetInteract.getInstance()
                 , private val context: Context = RunningApp.getContext()
                 ) {

    fun loadFilters(url: String) : List<FilterData.Filter> {
        val json = netInteract.requestText(url, NetInteract.AuthType.SSO).toJSONObject()
        if (json != null) {
            val results = json.optJSONObject("results") ?: return listOf()
            val filters = ArrayList<FilterData.Filter>()
            for (key in results.keys()) {
                // A key outside the four known plurals becomes an empty key with an empty label,
                // and its filter is still added to the list.
                val singleKey = singularKey(key)
                val displayName = filterDisplay(singleKey)
                // getJSONArray throws JSONException when the value is not an array, and nothing in
                // this method catches it.
                val dataPairs = dataPairList(results.getJSONArray(key))
                filters += FilterData.Filter(DataPair(displayName, singleKey), dataPairs)
            }
            return filters
        }

        return listOf()
    }

    private fun singularKey(pluralKey: String) : String {
        return when(pluralKey) {
            "groups" -> GROUP
            "propNames" -> PROP_NAME
            "components" -> COMPONENT
            "hosts" -> HOST
            else -> ""
        }
    }

    private fun filterDisplay(filterKey: String) : String {
        return when(filterKey) {
            COMPONENT -> context.getString(R.string.filter_component)
            PROP_NAME -> context.getString(R.string.filter_property)
            HOST -> context.getString(R.string.filter_host)
            GROUP -> context.getString(R.string.filter_group)
            else -> ""
        }
    }

    private fun dataPairList(array: JSONArray) : List<DataPair> {
        val dataPairs = ArrayList<DataPair>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            // optString gives an empty string for a missing field, so an incomplete entry still
            // produces a pair.
            val display = obj.optString("displayValue")
            val value = obj.optString("value")
            dataPairs += DataPair(display, value)
        }
        return dataPairs
    }

    companion object {
        const val COMPONENT = "component"
        const val GROUP = "group"
        const val HOST = "host"
        const val PROP_NAME = "propName"
    }
}
