/*
 * Turns a calendar report JSON response into CalendarItemElement entries. The public parse decides
 * whether the response is one model or a list under results. The private parse then reads each
 * model's request settings, maps field ids to column dbnames, and turns each row into an element
 * with dates, colours, icon and title. parseValue and chooseFormat turn date strings into Calendar
 * values using the two patterns given to the constructor. The two condition parsers build lookup
 * maps from row values to colours and icons.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import com.fenmemex.mobilecore.client.DateParser
import com.fenmemex.mobilecore.client.parseText
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

class CalendarPageParser(
        val dateOnlyFormatParse: String,
        val dateTimeFormatParse: String
) {
    fun parse(json: String?): ArrayList<CalendarItemElement> {
        val data = arrayListOf<CalendarItemElement>()
        // A null response yields an empty list, not an error.
        if (json == null) {
            return data
        }
        val jsonObject = JSONObject(json)
        // A startEventField in the top-level request marks the whole response as one model;
        // otherwise each entry of results carries its own request and rows.
        if (jsonObject.optJSONObject("request").has("startEventField")) { // single model
            data.addAll(parse(jsonObject))
        } else {
            val results = jsonObject.optJSONArray("results")
            for (i in 0 until results.length()) {
                val result = results.getJSONObject(i)
                data.addAll(parse(result))
            }
        }
        return data
    }

    private fun parse(jsonObject: JSONObject): ArrayList<CalendarItemElement> {
        val data = arrayListOf<CalendarItemElement>()
        with(jsonObject.optJSONObject("request")) {
            val startEventId = optInt("startEventField")
            val endEventId = optInt("endEventField")
            val colorCodingId = optInt("colorCodingField")
            val iconField = optInt("iconField")
            val primaryDisplayField = optInt("primaryDisplayField")
            val secondaryDisplayFiled = optInt("secondaryDisplayField")
            val defTextColor = optString("defaultTextColor", "#FFFFFF")
            val defBgColor = optString("defaultBgColor", "#3531ff")
            val defIcon = optString("defaultIcon")
            val colorsConditions = parseColorConditions(this)
            val iconsConditions = parseIconsConditions(this)

            val results = jsonObject.optJSONArray("results")
            var startField = ""
            var endField = ""
            var colorConditionField = ""
            var iconsField = ""
            var primaryField = ""
            var secondaryField = ""
            var startFieldType = ""
            var endFieldType = ""
            // Column ids from the request are matched against each result's columns to learn which
            // dbname and type to read from the rows; optInt gives 0 for an id the request lacks.
            for (i in 0 until results.length()) {
                val result = results.getJSONObject(i)
                val columns = result.optJSONArray("columns")
                for (j in 0 until columns.length()) {
                    val column = columns.getJSONObject(j)
                    if (column.optInt("id") == startEventId) {
                        startField = column.optString("dbname")
                        startFieldType = column.optString("type")
                    }
                    if (column.optInt("id") == endEventId) {
                        endField = column.optString("dbname")
                        endFieldType = column.optString("type")
                    }
                    if (column.optInt("id") == colorCodingId) {
                        colorConditionField = column.optString("dbname")
                    }
                    if (column.optInt("id") == iconField) {
                        iconsField = column.optString("dbname")
                    }
                    if (column.optInt("id") == primaryDisplayField) {
                        primaryField = column.optString("dbname")
                    }
                    if (column.optInt("id") == secondaryDisplayFiled) {
                        secondaryField = column.optString("dbname")
                    }
                }
                val projectid = result.optInt("projectid")
                val tableid = result.optInt("tableid")
                val rows = result.optJSONArray("rows")
                for (j in 0 until rows.length()) {
                    val row = rows.getJSONObject(j)
                    val begin = parseValue(row, startField, startFieldType)
                    // A row with no end value ends where it begins, so it shows as a single-moment
                    // event; rows whose begin cannot be parsed are dropped below.
                    val end = parseValue(row, endField, endFieldType) ?: begin
                    val colorCondition = row.optString(colorConditionField)
                    val icon = row.optString(iconsField)
                    // The row's value in the colour field is the key into the eventColors map; an
                    // unmatched value falls back to defaultTextColor and defaultBgColor (#FFFFFF
                    // on #3531ff when absent).
                    val cond = colorsConditions[colorCondition]
                    val textColor = cond?.first ?: defTextColor
                    val bgColor = cond?.second ?: defBgColor
                    val iconPath = iconsConditions[icon] ?: defIcon
                    // Without a primary field, the row's VDF value is the title; otherwise, for
                    // example, primary "Meeting" and secondary "Room 4" give "Meeting (Room 4)".
                    val title = if (primaryField.isEmpty()) row.optString("VDF") else row.parseText(primaryField) + if (secondaryField.isEmpty()) "" else " (" + row.parseText(secondaryField) + ")"
                    if (begin != null && end != null) {
                        val calendarItemElement = CalendarItemElement(title, begin, end, textColor, bgColor, iconPath)
                                .setItemIds(row.optInt("projectid", projectid), tableid, row.optInt("id"))
                        data.add(calendarItemElement)
                    }
                }
            }
        }

        return data
    }

    private fun parseValue(row: JSONObject, dbname: String, type: String): Calendar? {
        // A column missing from the row gives null, so the row is skipped for a begin value, or
        // the end falls back to begin.
        val value = row.optString(dbname, null) ?: return null
        var calendar = DateParser.parseToCalendar(value, chooseFormat(type))
        if (calendar == null) {
            // Only datetime values get a second try, using the datetime pattern with every letter
            // a removed.
            if (type == "datetime") {
                calendar = DateParser.parseToCalendar(value, chooseFormat(type).replace("a", ""))
            }
        }
        return calendar
    }

    /**
     * Any type other than date or datetime gets an empty pattern.
     */
    private fun chooseFormat(type: String): String {
        return when (type) {
            "date" -> dateOnlyFormatParse
            "datetime" -> dateTimeFormatParse
            else -> ""
        }
    }

    /**
     * Later entries with the same text replace earlier ones; getString throws if an entry has no
     * text.
     */
    private fun parseColorConditions(request: JSONObject): Map<String, Pair<String, String>> {
        val eventColors = request.optJSONArray("eventColors") ?: JSONArray()
        val m = hashMapOf<String, Pair<String, String>>()
        for (i in 0 until eventColors.length()) {
            val obj = eventColors.getJSONObject(i)
            m[obj.getString("text")] = Pair(
                    obj.optString("textColor"),
                    obj.optString("bgColor"))
        }
        return m
    }

    /**
     * Same shape as the colour map: each eventIcons entry maps its text to its icon path.
     */
    private fun parseIconsConditions(request: JSONObject): Map<String, String> {
        val eventColors = request.optJSONArray("eventIcons") ?: JSONArray()
        val m = hashMapOf<String, String>()
        for (i in 0 until eventColors.length()) {
            val obj = eventColors.getJSONObject(i)
            m[obj.getString("text")] = obj.optString("icon")
        }
        return m
    }

}
