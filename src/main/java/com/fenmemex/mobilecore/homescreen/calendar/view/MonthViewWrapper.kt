/*
 * Lays tappable day cells over a MonthView. setDate gives the MonthView its date and builds its
 * days. After the next layout pass, it clears the children and sizes one cell from the wrapper's
 * own size. It then re-adds the MonthView with one inflated view per day, placed at absolute x and
 * y. A click on a cell calls dayClick with that cell's Day.
 */
package com.fenmemex.mobilecore.homescreen.calendar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.homescreen.calendar.CalendarItemElement
import java.util.Date

class MonthViewWrapper : FrameLayout {
    private val monthView: MonthView
    var dayClick: ((MonthView.Day) -> Unit)? = null

    var dayHeight = 0f
    var dayWidth = 0f
    /**
     * Space kept above the first row of cells, 1.2 times 14sp in pixels.
     */
    var verticalOffset = 0f

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        monthView = MonthView(context, attrs, defStyle)
        verticalOffset =  spToPx(14f) * 1.2f
    }

    private fun addViews() {
        // Added first so it lies under the day cells, since removeAllViews in setDate also removes
        // it.
        addView(monthView)
        val dates = monthView.dates
        val weeksCount = monthView.weeksCount
        for (y in 0 until weeksCount) {
            for (x in 0..6) {
                // dates is read as [week][weekday], so it needs weeksCount rows of seven.
                addDayView(x * dayWidth, y * dayHeight + verticalOffset, dates[y][x])
            }
        }
    }

    private fun addDayView(xPos: Float, yPos: Float, day: MonthView.Day) {
        val dayView = LayoutInflater.from(context).inflate(
            R.layout.calendar_month_view_day,
            this,
            false)
        dayView.layoutParams.width = dayWidth.toInt()
        dayView.layoutParams.height = dayHeight.toInt()
        dayView.x = xPos
        dayView.y = yPos
        // dayClick is read at click time, so it can be set after the cells exist.
        dayView.setOnClickListener { dayClick?.invoke(day) }

        addView(dayView)
    }

    private fun measureDaySize() {
        dayWidth = (this.width / 7f)
        // For example, 700 by 620 pixels with a 20 pixel offset and six weeks gives 100 by 100
        // pixel cells.
        dayHeight = (this.height  - verticalOffset) / monthView.weeksCount
    }

    fun updateEvents(elements: List<CalendarItemElement>) {
        monthView.updateEvents(elements)
    }

    fun setDate(date: Date) {
        monthView.date = date
        monthView.initDays()
        // Day cells need the laid-out size, so rebuild them after the next layout pass
        onGlobalLayout {
            removeAllViews()
            measureDaySize()
            addViews()
        }
    }

    private fun onGlobalLayout(action: ()-> Unit) {
        this.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing itself first makes the action run once; each setDate adds a new
                // listener.
                this@MonthViewWrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }
}
