/*
 * Wraps the server calls that find the quick links folder and add or remove items in it. The
 * folderId property loads the folder id over the network on first read and caches it, and
 * createLink uses it as its default target. Both createLink and deleteLink make their request on
 * the calling thread and use the returned response. They then post any toast and the onCompleted
 * callback to the main looper. shouldShowAddToQuickLinks combines the server version check with a
 * navigation helper setting.
 */
package com.fenmemex.mobilecore.linkfolders

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.JsonAnswerException
import com.fenmemex.mobilecore.client.JsonParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.RequestParams
import com.fenmemex.mobilecore.homescreen.NavigationDrawer

import org.json.JSONException
import org.json.JSONObject

open class QuickLinksAPI(val netInteract: NetInteract = NetInteract.getInstance()) {
    /**
     * Evaluated once when the object is constructed, so later checks reuse this result.
     */
    val supportedVersion = NavigationDrawer.serverNotOlderThen("11.03")

    open var folderId: Int = 0

    get() {
        // Zero doubles as "not loaded". A lookup that finds nothing also returns 0, so every read
        // retries the network until a nonzero id is cached.
        return if (field == 0) {
            val result = loadQuickLinksId()
            field = result
            return result
        } else {
            field
        }
    }

    // Looks for the quick links folder: type 200 with system code 8
    private fun parseQuickLinksId(jsonString: String?) =
            if (jsonString.isNullOrEmpty()) 0 else try {
                // Only the first view's subFolders object is searched; its keys name the folder
                // entries.
                val jsonObject = JsonParser.getResults(jsonString)
                        .getJSONArray("views").getJSONObject(0).getJSONObject("subFolders")
                var result = 0
                val names = jsonObject.names()
                // names() is null for an empty object; the loop then runs zero times and 0 is
                // returned.
                for (i in 0 until (names?.length() ?: 0)) {
                    val item = jsonObject.getJSONObject(names.getString(i))
                    // The first matching entry wins, in key order.
                    if (item.optInt("type") == 200 && item.optInt("sysCode") == 8) {
                        result = item.optInt("id")
                        break
                    }
                }
                result
            } catch (e: JSONException) {
                Log.e("JsonParser", "parseQuickLinksId", e)
                0
            } catch (e: JsonAnswerException) {
                Log.e("JsonParser", "parseQuickLinksId", e)
                0
            }

    fun loadQuickLinksId() = parseQuickLinksId(netInteract.requestText(
            "/commonsvc/workcenter/folder", NetInteract.AuthType.SSO
    ))

    /**
     * The default reads the folderId getter, which may trigger a network lookup.
     */
    fun createLink(
            name: String,
            recordId: Int = 0,
            tableId: Int = 0,
            folderId: Int = this.folderId,
            url: String? = null,
            onCompleted: () -> Unit = {}
    ) {
        val command = if (url == null) "createfolderitem" else "createfolderitemurl"
        val requestParams = RequestParams()
                .setParameter("JSONPage", null)
                .setParameter("command", command)
                .setParameter("noredirect", "true")
        // With org.json, putting a null url removes the key, so plain links send no url field.
        val data = JSONObject().put("folderId", folderId)
                .put("name", name).put("recordId", recordId)
                .put("tableId", tableId).put("url", url).toString()
        val response = netInteract.requestTmtrackText(requestParams, data, NetInteract.AuthType.SSO)
        Log.d("createLink", "$response")
        var message: String? = null
        try {
            message = response?.let { JSONObject(it).optJSONObject("status")?.optString("message") }
        } catch (e: JSONException) {
            Log.e("createLink", "error parsing answer", e)
        }
        // optString gives "" when status has no message, which is treated as success. A null
        // response, bad JSON or missing status leaves message null.
        if (message == "") {
            message = getAppContext().getString(R.string.link_added)
        }
        // Toasts must be shown on the main thread, so onCompleted also runs there.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show()
            onCompleted()
        }
    }

    open fun deleteLink(id: Int, onCompleted: () -> Unit = {}) {
        val requestParams = RequestParams().setParameter("JSONPage", null)
                .setParameter("command", "deletefolderitem")
                .setParameter("id", id)
                .setParameter("noredirect", "true")
        // The response is only logged, and onCompleted runs whatever it contains.
        val response = netInteract.requestTmtrackText(requestParams, "", NetInteract.AuthType.SSO)
        Log.d("deleteLink", "$response")
        Handler(Looper.getMainLooper()).post(onCompleted)
    }

    private fun getAppContext() = RunningApp.getContext()

    fun shouldShowAddToQuickLinks() = supportedVersion &&
            RunningApp.getNavigationHelper().shwAddToQuickLinks()
}
