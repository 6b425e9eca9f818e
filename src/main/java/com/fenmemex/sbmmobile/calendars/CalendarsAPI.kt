/*
 * Loads the calendar views of one server app from the workcenter service and turns the reply into
 * a CalendarsData result. loadCalendars picks the id fields from the app's group type and builds a
 * JSON request body. It sends the body through NetInteract with SSO auth and reads results.views
 * into Calendar entries, giving Data on success and Error for a missing app, a server error or bad
 * JSON.
 */
package com.fenmemex.sbmmobile.calendars

import android.util.Log
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.sbmmobile.R
import com.fenmemex.sbmmobile.ServerApp
import org.json.JSONException
import org.json.JSONObject

class CalendarsAPI(val netInteract: NetInteract = NetInteract.getInstance()) {

    fun loadCalendars(app: ServerApp?, tabId: Int, calendarsId: Int): CalendarsData {
        // With no app, no request is sent and the empty-catalog text becomes the error message.
        if (app == null) {
            val errorText = RunningApp.getContext().getString(R.string.empty_catalog_text)
            return Error(errorText)
        }
        val appGroupType = app.appGroupType
        var appGroupId = 0
        var appId = 0
        // Types 0 and 1 send the id as appGroupId, and type 2 sends it as appId; e.g. type 2 with
        // appGroupId 7 gives "appId":7,"appGroupId":0. Any other type leaves both at 0.
        when (appGroupType) {
            0, 1 -> {
                appGroupId = app.appGroupId
            }
            2 -> appId = app.appGroupId
        }
        // This asks only for page 0 with up to 1000 views, so any views beyond that are not
        // loaded.
        val body = """{
            "pageNum":0,
            "pageSize":1000,
            "searchExpression":"",
            "appId":${appId},
            "appGroupId":${appGroupId},
            "tabId":${tabId},
            "filterSettings":{"type":2}
            }""".trimIndent()
        val url = "/commonsvc/workcenter/view/all"
        val response = netInteract.requestText(url, null, body, NetInteract.AuthType.SSO)

        // A null response is shown as an empty list, not as an error.
        if (response == null) {
            return Data(listOf())
        }
        val list: MutableList<Calendar> = mutableListOf()
        try {
            val jsonObject = JSONObject(response)
            // When the status is "ERROR", the results field is read as plain text and used as the
            // error message.
            if ("ERROR" == jsonObject.optString("status")) {
                val errorText = jsonObject.optString("results")
                return Error(errorText)
            }
            val results = jsonObject.optJSONObject("results")
            val jsonArray = results?.optJSONArray("views")
            if (jsonArray != null) {
                (0 until jsonArray.length())
                        .map { jsonArray.getJSONObject(it) }
                        .forEach {
                            val name = it.optString("name")
                            // A view without a reference object gets id 0, while viewId comes from
                            // the view's own id.
                            val id = it.optJSONObject("reference")?.optInt("id") ?: 0
                            val viewId = it.optInt("id")
                            list.add(Calendar(name, id, viewId))
                        }
            }
        } catch (e: JSONException) {
            // On a parse failure, an Error is returned instead of the views already added.
            Log.e("Calendars", "loadCalendars", e)
            val errorText = RunningApp.getContext().getString(R.string.empty_catalog_text)
            return Error(errorText)
        }
        return Data(list)
    }

    /**
     * Both ids are later passed to the report screen when a calendar is tapped.
     */
    data class Calendar(val name: String, val id: Int, val viewId: Int)
}
