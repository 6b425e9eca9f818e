/*
 * Date-range helpers for the admin screens. API ranges end at an exclusive midnight, while picker
 * ranges end on the last included day, so the conversions move the end by exactly one day each
 * way. Ranges can also be formatted for display and checked against a maximum span that depends on
 * the aggregation unit.
 */
package com.fenmemex.mobilecore.admin

import com.fenmemex.mobilecore.client.DateParser
import com.fenmemex.mobilecore.client.NetInteract
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlin.Pair

// Returns the range [start, end] in millis, where end is the next midnight (GMT) after the current date
fun last7days(currentDate: Calendar) : Pair<Long, Long> {
    // The zone is switched to GMT before the fields are reset, so the end is GMT midnight.
    // Example: 10 Jan 14:30 GMT gives end 11 Jan 00:00, and start is 11 Jan minus one week and one
    // day, i.e. 3 Jan 00:00.
    val calendar = (currentDate.clone() as Calendar).apply {
        timeZone = TimeZone.getTimeZone("GMT")
        add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val maxLongValue = calendar.timeInMillis
    calendar.apply {
        add(Calendar.WEEK_OF_YEAR, -1)
        add(Calendar.DAY_OF_MONTH, -1)
    }
    return Pair(calendar.timeInMillis, maxLongValue)
}

fun defaultDateTimeFormat(netInteract: NetInteract = NetInteract.getInstance()) =
    DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.MEDIUM,
        netInteract.locale
    ) .apply { timeZone = netInteract.timeZone }

fun defaultDateOnlyFormat(netInteract: NetInteract = NetInteract.getInstance()) =
    DateFormat.getDateInstance(
        DateFormat.MEDIUM,
        netInteract.locale
    ) .apply { timeZone = netInteract.timeZone }

/**
 * Picker end = API end minus one day; toAPIDateRange adds that day back. Its !! throws when either
 * picker value is null.
 */
fun Pair<Long, Long>.toPickerDateRange(): androidx.core.util.Pair<Long, Long> = androidx.core.util.Pair.create(
    first,
    second.addDays(-1)
)

fun androidx.core.util.Pair<Long, Long>.toAPIDateRange() = Pair(
    first!!,
    second!!.addDays(1)
)

/**
 * Both ends are shifted by the zone offset, then the end is moved back one day, so an exclusive
 * end prints as the last included date.
 */
fun Pair<Long, Long>.printDateRange() = Pair(
    first.toLocale(),
    second.toLocale()
).toPickerDateRange().let {
    defaultDateOnlyFormat().run {
        "${format(it.first)} - ${format(it.second)}"
    }
}

/**
 * Example: with a +2h zone, 11 Jan 00:00 GMT becomes 10 Jan 22:00 GMT, which formats in that zone
 * as 11 Jan 00:00.
 */
fun Long.toLocale(netInteract: NetInteract = NetInteract.getInstance()) =
    this - netInteract.timeZone.getOffset(this)

/**
 * The exclusive end is reduced by a day, then the span may be at most a week for "hour", a month
 * for "day", a year for "week" and ten years for "month", limits included. Any other totalBy, or
 * null, is accepted.
 */
fun Pair<Long, Long>.isDateRangeValid(totalBy: String?) =
    toCalendars(Pair(first, second.addDays(-1)))
        .let { totaledBy ->
            when (totalBy) {
                "hour" -> totaledBy.isWeekOrLess()
                "day" ->  totaledBy.isMonthOrLess()
                "week" -> totaledBy.isYearOrLess()
                "month" -> totaledBy.is10YearsOrLess()
                else -> true
            }
        }

fun Pair<Calendar, Calendar>.isWeekOrLess() =
    copyAndAdd(first, Calendar.WEEK_OF_YEAR, 1) >= second

fun Pair<Calendar, Calendar>.isMonthOrLess() =
    copyAndAdd(first, Calendar.MONTH, 1) >= second

fun Pair<Calendar, Calendar>.isYearOrLess() =
    copyAndAdd(first, Calendar.YEAR, 1) >= second

fun Pair<Calendar, Calendar>.is10YearsOrLess() =
    copyAndAdd(first, Calendar.YEAR, 10) >= second

private fun toCalendars(range: Pair<Long, Long>) = Pair(
    newCalendar(range.first),
    newCalendar(range.second)
)

private fun newCalendar(time: Long) = DateParser.newCalendar().apply {
    timeInMillis = time
}

private fun copyAndAdd(source: Calendar, field: Int, amount: Int): Calendar {
    val target = source.clone() as Calendar
    target.add(field, amount)
    return target
}

/**
 * Adds n days of exactly 86,400,000 ms each.
 */
fun Long.addDays(n: Int ) = this + ( n * 24 * 60 * 60 * 1000 )
