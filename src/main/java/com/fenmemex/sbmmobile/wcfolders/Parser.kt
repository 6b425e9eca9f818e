/*
 * Turns the quick links JSON response into home screen elements. parseQuickLinks reads the items
 * of the first "views" entry and maps each one through parseQuickLink. That method chooses an
 * element class by "type" and, for views, by the numeric data.type. Titles get the application
 * group name appended in brackets, and JSON errors are logged while whatever was already parsed is
 * returned.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.util.Log
import com.fenmemex.mobilecore.client.JsonAnswerException
import com.fenmemex.mobilecore.client.JsonParser
import com.fenmemex.mobilecore.homescreen.BaseElement
import com.fenmemex.mobilecore.homescreen.ItemElement
import com.fenmemex.mobilecore.homescreen.ReportElement
import com.fenmemex.mobilecore.homescreen.WidgetElement
import com.fenmemex.sbmmobile.client.JsonNavigationParser
import org.json.JSONException
import org.json.JSONObject

open class Parser : JsonNavigationParser() {

    fun parseQuickLinks(jsonString: String?): ArrayList<BaseElement> {
        val list = arrayListOf<BaseElement>()
        // Null or empty input yields an empty list without attempting to parse.
        if (jsonString == null || "" == jsonString) {
            return list
        }
        try {
            val sectionsArray = JsonParser.getResults(jsonString).getJSONArray("views")
            // Only the first section is read. An empty "views" array throws JSONException here,
            // which is caught below and returns the empty list.
            val sectionItem = sectionsArray.getJSONObject(0)
            val itemsArray = sectionItem.getJSONArray("items")
            val size = itemsArray.length()
            for (i in 0 until size) {
                val item = itemsArray.getJSONObject(i)
                list.add(parseQuickLink(item))
            }
        } catch (e: JSONException) {
            Log.e("JsonParser", "parseQuickLinksId", e)
        } catch (e: JsonAnswerException) {
            Log.e("JsonParser", "parseQuickLinksId", e)
        }
        return list
    }

    private fun parseQuickLink(item: JSONObject): BaseElement {
        val type = item.optString("type")
        val name = item.optString("title")
        // For title "Open bugs" with applicationGroupName "Support", the result is "Open bugs
        // [Support]".
        val title = appendAppGroupName(name, item)
        val id = item.optInt("id")
        // Unrecognised types, and VIEW items whose data.type is not 1, 2 or 3, become UnknownLink
        // instead of failing.
        return when (type) {
            "VIEW" -> when {
                isActivity(item) -> WidgetElement(title, id).apply {
                    // For targetId 42, the link ends with "&id=42"; a missing targetId gives 0.
                    link = "tmtrack.dll?shell=swc&stdPage&template=swc/report/activityWidget.html"
                            .plus("&id=").plus(item.optJSONObject("data").optInt("targetId"))
                }
                isDashboard(item) -> {
                    val dashboardId = item.optJSONObject("data").optJSONObject("reference").optInt("id")
                    DashboardLink(title, id, dashboardId)
                }
                isCalendar(item) -> WidgetElement(title, id).apply {
                    link = "tmtrack.dll?shell=swc&ReportPage&reportid=-56&template=reports/calendar"
                        .plus("&feedaggregation=")
                        .plus(item.optJSONObject("data").optInt("targetId"))
                        .plus("&noredirect=true")
                }
                else -> UnknownLink(title, id)
            }
            "REPORT" -> ReportElement(title, id).apply {
                // The report id comes from the item's "caseId", not from its "id".
                reportId = item.optInt("caseId")
                this.type = item.optInt("reportType")
            }
            "URL" -> SubmitNavElementLink(title, id, item.optString("url"))
            "TABLE" -> ItemElement(title, id).apply {
                setTableId(item.optInt("tableId"))
                setRecordId(item.optInt("caseId"))
            }
            else -> UnknownLink(title, id)
        }
    }

    private fun appendAppGroupName(name: String, item: JSONObject): String {
        val data = item.optJSONObject("data")
        val appName = data?.optString("applicationGroupName")
        // isNullOrEmpty covers both a missing data object (null) and a missing key, since
        // optString returns an empty string in that case.
        return if (appName.isNullOrEmpty()) name else "$name [$appName]"
    }

    /**
     * A missing data object makes the safe call yield null, so the comparison is false rather than
     * throwing.
     */
    private fun isActivity(item: JSONObject): Boolean = item.optJSONObject("data")
            ?.optInt("type") == 1

    private fun isCalendar(item: JSONObject): Boolean = item.optJSONObject("data")
            ?.optInt("type") == 2

    private fun isDashboard(item: JSONObject): Boolean = item.optJSONObject("data")
            ?.optInt("type") == 3
}
