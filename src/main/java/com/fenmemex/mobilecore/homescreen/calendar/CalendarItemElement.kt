/*
 * Holds one calendar entry: its start and end, color strings and icon name. It also carries ids
 * from ItemElement, which setItemIds fills and getItemIds returns. Colors are parsed on every
 * call.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.graphics.Color
import androidx.annotation.ColorInt
import com.fenmemex.mobilecore.homescreen.ItemElement
import java.util.Calendar

data class CalendarItemElement(val title: String, val start: Calendar,
                               val end: Calendar = start,
                               val fgColor: String, val bgColor: String,
                               private val icon: String) : ItemElement(title, 0) {
    val icon_2 get() = icon

    fun parseStart() = Triple(start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH),
            start.get(Calendar.YEAR))

    fun parseEnd() = Triple(end.get(Calendar.DAY_OF_MONTH), end.get(Calendar.MONTH),
            end.get(Calendar.YEAR))

    fun fgColorInt() = Color.parseColor(bgColor).getContrastYIQ()

    fun bgColorInt() = Color.parseColor(bgColor)

    fun setItemIds(projectId: Int, tableId: Int, recordId: Int) = apply {
        this.projectId = projectId; this.tableId = tableId; this.recordId = recordId
    }

    fun hasIcon(): Boolean {
        // Only these two values count as no icon; any other name is loaded as an asset.
        return when (icon) {
            "" -> false
            "sprite-None" -> false
            else -> true
        }
    }

    fun @receiver:ColorInt Int.getContrastYIQ(): Int {
        val yiq =
                (Color.red(this) * 299 + Color.green(this) * 587 + Color.blue(this) * 114) / 1000
        return if (yiq < 128) Color.WHITE else Color.BLACK
    }

    fun getItemIds() = Triple(projectId, tableId, recordId)

    fun isEndBeforeStart() = end.before(start)
}
