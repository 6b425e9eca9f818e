/*
 * Calendar helpers for the month view: sp to pixel conversion, moving a Calendar to week or day
 * bounds, and a factory that applies the week start from NetInteract.
 */
package com.fenmemex.mobilecore.homescreen.calendar.view

import android.util.TypedValue
import android.view.View
import com.fenmemex.mobilecore.client.DateParser
import com.fenmemex.mobilecore.client.NetInteract
import java.util.Calendar

fun View.spToPx(sp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
}

// Moves back to the calendar's first day of the week
fun Calendar.toStartOfTheWeekByLocale() {
    // Calendar.DAY_OF_WEEK is 7, so the shift is zero or negative; with Monday (2) first and
    // Thursday (5), it is -10 % 7 = -3.
    add(Calendar.DAY_OF_WEEK, (firstDayOfWeek - Calendar.DAY_OF_WEEK -
            get(Calendar.DAY_OF_WEEK)) % 7)
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
}

// Moves forward to the calendar's last day of the week
fun Calendar.toEndOfTheWeekByLocale() {
    // The shift is 0 to 6 days forward; with Monday first on a Sunday (1), it is 7 % 7 = 0.
    add(Calendar.DAY_OF_WEEK, (firstDayOfWeek + 6 -
            get(Calendar.DAY_OF_WEEK)) % 7)
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
}

fun Calendar.toStartOfNextDay() {
    add(Calendar.DATE, 1)
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

fun newCalendar(): Calendar {
    val calendar = DateParser.newCalendar()
    val startOfWeek = NetInteract.getInstance().startofweek
    // Values outside 1..7 are ignored, and the calendar's own first day is kept.
    if (startOfWeek in 1..7) calendar.firstDayOfWeek = startOfWeek
    return calendar
}
