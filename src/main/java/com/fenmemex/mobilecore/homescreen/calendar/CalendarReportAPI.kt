/*
 * Fetches a calendar report from the server in two stages, with every request made through
 * NetInteract using SSO authentication. loadInitialData requests the report shell page and checks
 * it for a QAR answer. If there is none, it extracts the settings object embedded in the page and
 * returns them as CalendarReportData.Data. That Data is then passed to loadCalendarPage. It picks
 * monthURL or dayURL by period, builds date-filtered URLs from the stored formats, and parses the
 * response with CalendarPageParser. Every URL builder chooses its query parameter by the
 * CalendarParams subtype and appends qarSuffix last.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.util.Log
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.DateParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.StringUtil
import com.fenmemex.mobilecore.homescreen.calendar.view.newCalendar
import com.fenmemex.mobilecore.homescreen.calendar.view.toEndOfTheWeekByLocale
import com.fenmemex.mobilecore.homescreen.calendar.view.toStartOfTheWeekByLocale
import com.fenmemex.mobilecore.homescreen.qar.getReportIdByAnswer
import com.fenmemex.mobilecore.homescreen.qar.isQARByAnswer
import com.fenmemex.mobilecore.homescreen.qar.serverSupportsQAR
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.Locale

open class CalendarReportAPI(val netInteract: NetInteract = NetInteract.getInstance()) {
    /**
     * qarSuffix is appended after any feedaggregation. requestText sits outside the try, so any
     * exception it throws reaches the caller. Parse failures inside the try are returned as Error
     * instead.
     */
    fun loadInitialData(params: CalendarParams, qarSuffix: String = ""): CalendarReportData {
        val page: String = when (params) {
            is CalendarParams.Ids ->
                "/tmtrack/tmtrack.dll?shell=swc&ReportPage&reportid=${params.reportId}&template=reports/calendar".appendFeed(
                    params.feedaggregation
                )
            is CalendarParams.Ref -> "/tmtrack/tmtrack.dll?shell=swc&ReportPage&reportRef=${params.encoded}&template=reports/calendar"
            is CalendarParams.UUID -> "/tmtrack/tmtrack.dll?shell=swc&ReportPage&reportUUID=${params.uuid}&template=reports/calendar"
        } + qarSuffix
        val html = netInteract.requestText(
            page,
            NetInteract.AuthType.SSO
        )

        return if (isQARByAnswer(html)) {
            if (serverSupportsQAR()) {
                // Only UUID params yield a link read from the answer; Ids and Ref give
                // QARNeeded(null).
                val qarLink: String? = when (params) {
                    is CalendarParams.Ids -> null
                    is CalendarParams.Ref -> null
                    is CalendarParams.UUID -> getReportIdByAnswer(html)
                }
                CalendarReportData.QARNeeded(qarLink)
            } else {
                CalendarReportData.Error(RunningApp.getContext().getString(R.string.qar_not_supported))
            }
        } else {
            // The page embeds the settings as a script object literal; cut out its body up to "timeFormatCalendar"
            val dataBegin = "var calendarData = {"
            val dataEnd = "\"timeFormatCalendar\""
            // Example, if subString returns the text between the markers: `"a":1, ` is trimmed to
            // `"a":1,`, then dropLast removes the trailing comma, leaving `"a":1`, which is
            // wrapped in braces on the next line.
            val data = StringUtil.subString(html, dataBegin, dataEnd).trim().dropLast(1)
            try {
                val jsonData = JSONObject("{$data}")

                // A null fallback means missing keys pass null into Data rather than an empty
                // format.
                val dateOnlyFormatParse = jsonData.optString("dateOnlyFormatParse", null)
                val dateTimeFormatParse = jsonData.optString("dateTimeFormatParse", null)
                val dateFormat = jsonData.optString("dateFormat", null)
                // If theReportJSON or its "request" object is missing, the chained call throws
                // NullPointerException. The generic catch below turns this into Error.
                val theReportJSON =
                    jsonData.optJSONObject("theReportJSON")

                val initialDateString =
                    theReportJSON.optJSONObject("request")
                        .optString("initialDate")

                // The date-time pattern is tried first, then the date-only pattern, and finally
                // the current time.
                var initialDate =
                    DateParser.parseToCalendar(initialDateString, dateTimeFormatParse)?.time
                if (initialDate == null)
                    initialDate =
                        DateParser.parseToCalendar(initialDateString, dateOnlyFormatParse)?.time
                if (initialDate == null) {
                    initialDate = Date()
                    Log.w("Calendar", "no date!")
                }
                val feedID = theReportJSON.optJSONObject("request")
                    .optInt("id")
                val title = theReportJSON.optJSONObject("request")
                    .optString("title")
                val footer = theReportJSON.optJSONObject("request")
                    .optString("footer")
                // An empty or unknown name makes valueOf throw IllegalArgumentException, which the
                // generic catch turns into Error.
                val initialTimePeriod = theReportJSON.optJSONObject("request")
                    .optString("initialTimePeriod").uppercase(Locale.getDefault())
                    .let { CalendarPageViewModel.TimePeriod.valueOf(it) }

                CalendarReportData.Data(
                    dateOnlyFormatParse,
                    dateTimeFormatParse,
                    dateFormat,
                    params,
                    initialDate,
                    initialTimePeriod,
                    title,
                    footer,
                    feedID,
                    qarSuffix,
                )
            } catch (e: JSONException) {
                Log.e("Calendar", e.localizedMessage, e)
                CalendarReportData.Error(e.localizedMessage)
            } catch (e: Exception) {
                // Unlike the JSON branch, this error is not logged.
                CalendarReportData.Error(e.localizedMessage)
            }
        }
    }

    fun loadCalendarPage(
        data: CalendarReportData.Data,
    ): CalendarData {
        val parser = CalendarPageParser(data.dateOnlyFormatParse, data.dateTimeFormatParse)
        // WEEK shares the month URL, so a week view fetches the whole padded month range.
        val url = when (data.period) {
            CalendarPageViewModel.TimePeriod.WEEK,
            CalendarPageViewModel.TimePeriod.MONTH -> monthURL(data)
            CalendarPageViewModel.TimePeriod.DAY -> dayURL(data)
        }
        return CalendarData.Data(
            parser.parse(
                netInteract.requestText(
                    url,
                    NetInteract.AuthType.SSO
                )
            ),
            data.date
        )
    }

    fun monthURL(
        data: CalendarReportData.Data,
    ): String {
        val (startDateFilter, endDateFilter) = monthFilter(data.date, data.dateFormat)
        return when (data.params) {
            is CalendarParams.Ids ->
                "/tmtrack/tmtrack.dll?ReportPage&reportid=${data.params.reportId}&template=jqueryjsonreport&startDateFilter=${startDateFilter}&endDateFilter=${endDateFilter}".appendFeed(
                    data.params.feedaggregation
                )
            is CalendarParams.Ref -> "/tmtrack/tmtrack.dll?ReportPage&reportRef=${data.params.encoded}&template=jqueryjsonreport&startDateFilter=${startDateFilter}&endDateFilter=${endDateFilter}"
            is CalendarParams.UUID -> "/tmtrack/tmtrack.dll?ReportPage&reportUUID=${data.params.uuid}&template=jqueryjsonreport&startDateFilter=${startDateFilter}&endDateFilter=${endDateFilter}"
        } + data.qarSuffix
    }

    fun dayURL(
        data: CalendarReportData.Data,
    ): String {
        val (startDateFilter, endDateFilter) = dayFilter(data.date, data.dateFormat)
        return when (data.params) {
            is CalendarParams.Ids ->
                "/tmtrack/tmtrack.dll?ReportPage&reportid=${data.params.reportId}&template=jqueryjsonreport&startDateFilter=${startDateFilter}&endDateFilter=${endDateFilter}".appendFeed(
                    data.params.feedaggregation
                )
            is CalendarParams.Ref -> "/tmtrack/tmtrack.dll?ReportPage&reportRef=${data.params.encoded}&template=jqueryjsonreport&startDateFilter=${startDateFilter}&endDateFilter=${endDateFilter}"
            is CalendarParams.UUID -> "/tmtrack/tmtrack.dll?ReportPage&reportUUID=${data.params.uuid}&template=jqueryjsonreport&startDateFilter=${startDateFilter}&endDateFilter=${endDateFilter}"
        } + data.qarSuffix
    }

    /**
     * For the start, the date is moved to day 1 and then back by toStartOfTheWeekByLocale. For the
     * end, it is moved to the month's last day, then by toEndOfTheWeekByLocale, then forward one
     * more day. Example for a 30-day month: day 30 is taken, shifted to its week end, and the day
     * after that is formatted as endDateFilter.
     */
    private fun monthFilter(
        date: Date,
        dateFormat: String,
    ): Pair<String, String> {
        val dateFormater = DateParser.getSimpleDateFormat(dateFormat)
        val destDate = newCalendar()
        destDate.time = date
        destDate.set(Calendar.DAY_OF_MONTH, 1)
        destDate.toStartOfTheWeekByLocale()
        val startDateFilter = dateFormater.format(destDate.time)

        // The reset is needed because the week shift may have moved destDate into the previous
        // month. Without it, getActualMaximum would use that month's length.
        destDate.time = date
        val end = destDate.getActualMaximum(Calendar.DAY_OF_MONTH)
        destDate.set(Calendar.DAY_OF_MONTH, end)
        destDate.toEndOfTheWeekByLocale()
        // Calendar.add rolls over month and year, so a week end on Dec 31 becomes Jan 1 of the
        // next year.
        destDate.add(Calendar.DAY_OF_MONTH, 1)
        val endDateFilter = dateFormater.format(destDate.time)
        return Pair(startDateFilter, endDateFilter)
    }

    /**
     * The range is one day long, from date to the next day. Example: the 31st gives an end on the
     * 1st of the following month.
     */
    private fun dayFilter(
        date: Date,
        dateFormat: String,
    ): Pair<String, String> {
        val dateFormater = DateParser.getSimpleDateFormat(dateFormat)
        val startDateFilter = dateFormater.format(date)
        val destDate = DateParser.newCalendar()
        destDate.time = date
        destDate.add(Calendar.DAY_OF_MONTH, 1)
        val endDateFilter = dateFormater.format(destDate.time)
        return Pair(startDateFilter, endDateFilter)
    }

    /**
     * A null or 0 value leaves the URL unchanged, while 5 appends "&feedaggregation=5". Because
     * this is a member extension, it can only be called inside this class.
     */
    fun String.appendFeed(feedaggregation: Int?) =
        if (feedaggregation == null || feedaggregation == 0)
            this
        else
            "$this&feedaggregation=$feedaggregation"
}
