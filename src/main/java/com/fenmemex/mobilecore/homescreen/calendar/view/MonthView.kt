/*
 * Draws a month calendar as a custom view: a weekday header, a grid of day cells, and colored
 * event bars laid across the cells. initDays builds the weeks-by-seven grid of Day values for the
 * month of date, plus the weekday names. updateEvents must run after it, because it turns calendar
 * elements into Events whose start and end are flat indices into that grid. onDraw paints the
 * grid, names, numbers and events in that order. Events stack downward inside each cell through
 * dayVerticalOffsets, which drawDayNumbers resets on every pass and drawEvent advances; when a
 * cell is full, drawEvent falls back to an ellipsis marker.
 */
package com.fenmemex.mobilecore.homescreen.calendar.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.DateParser
import com.fenmemex.mobilecore.homescreen.calendar.CalendarItemElement
import java.io.IOException
import java.util.Calendar
import java.util.Date

class MonthView : View {

    private val BG_CORNER_RADIUS = 4f

    private val gridColor: Int
    private val textColor: Int
    private val todayColor: Int
    val gridPaint: Paint
    val dayPaint: Paint
    val dayPaintToday: Paint
    val dayPaintThisMonth: Paint
    val dayPaintOtherMonth: Paint
    val eventTextPaint: TextPaint
    val eventBgPaint: Paint
    val eventIconsPaint: Paint
    val moreTextPaint: TextPaint
    /**
     * Gap in pixels around and inside each event bar; the constructor sets it to one density unit.
     */
    var eventsPadding: Float
    /**
     * Height of the weekday-name header band; week rows start below it.
     */
    var verticalOffset: Float
    var weeksCount: Int = 1
    var days: Array<String> = emptyArray()
    /**
     * Changing this takes effect only after initDays, and then updateEvents, since event indices
     * refer to the old grid.
     */
    var date = Date()

    /**
     * Keyed by flat cell index: the y distance from the row top where the next event bar goes. A
     * missing key reads as 0.
     */
    private val dayVerticalOffsets = SparseIntArray()
    /**
     * Among events starting in the same cell, longer bars come first and so take the upper slots.
     */
    var events: List<Event> = emptyList()

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        // Falls back to gray grid, black text and blue today; the finally block recycles the array
        // even if a read throws.
        val array = context.theme.obtainStyledAttributes(
                attrs, R.styleable.MonthView, 0, 0
        )

        try {
            gridColor = array.getColor(R.styleable.MonthView_month_grid_color, 0xff888888.toInt())
            textColor = array.getColor(R.styleable.MonthView_month_text_color, 0xff000000.toInt())
            todayColor = array.getColor(R.styleable.MonthView_month_today_color, 0xff0000ff.toInt())
        } finally {
            array.recycle()
        }

        gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = gridColor }
        dayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = this@MonthView.spToPx(14f)
            textAlign = Paint.Align.CENTER
        }
        // Paint(dayPaint) copies the base paint, so the three day variants share its size and
        // centering and differ only in color.
        dayPaintToday = Paint(dayPaint).apply { color = todayColor }
        dayPaintThisMonth = Paint(dayPaint)
        dayPaintOtherMonth = Paint(dayPaint).apply { color = gridColor }
        eventBgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        eventIconsPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        eventTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = this@MonthView.spToPx(14f)
            textAlign = Paint.Align.LEFT
        }
        moreTextPaint = TextPaint().apply {
            set(eventTextPaint)
            color = gridColor
            textAlign = Paint.Align.CENTER
        }

        eventsPadding = resources.displayMetrics.density //1 DP

        // Header height is 1.2 times the day text size, leaving room below the baseline that
        // drawDayNames uses.
        verticalOffset = dayPaint.textSize * 1.2f

        // Secondary constructor bodies run after all property initializers, so dates, declared
        // further down, is already an empty array here.
        initDays()
    }

    /**
     * One grid cell; month comes from Calendar.MONTH, so it is zero-based, and index is the flat
     * position row * 7 + column.
     */
    data class Day(
            val date: Int,
            val month: Int,
            val year: Int,
            val currentMonth: Boolean,
            val isToday: Boolean,
            val index: Int
    )

    /**
     * startIndex and endIndex are inclusive flat cell indices; endIndex may equal weeksCount * 7
     * for an event running past the last cell.
     */
    data class Event(
            val startIndex: Int,
            val endIndex: Int,
            val title: String,
            val fgColor: Int,
            val bgColor: Int,
            val icon: Bitmap?
    )

    private fun currentCalendar(): Calendar = newCalendar().apply { time = date }

    fun initDays() {
        // The row count depends on the locale's first day of the week; for example, a 31-day month
        // starting on the week's last day spans 6 rows.
        weeksCount = currentCalendar().getActualMaximum(Calendar.WEEK_OF_MONTH)
        dates = emptyArray()
        days = emptyArray()

        val calendar = currentCalendar().apply { set(Calendar.DAY_OF_MONTH, 1) }
        calendar.toStartOfTheWeekByLocale()

        // Cells before or after this month get currentMonth false and are drawn in the grid color.
        val currentCalendarMonth = currentCalendar().get(Calendar.MONTH)
        val today = DateParser.newCalendar()

        for (i in 0 until weeksCount) {
            var daysArr = emptyArray<Day>()
            for (j in 0..6) {
                daysArr += Day(calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) == currentCalendarMonth,
                        calendar.isSameDay(today),
                        i * 7 + j
                )
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            dates += daysArr
        }

        // Names advance one day per column from the same week start as the grid, so they line up
        // with its columns.
        val calendarForDaysNames = currentCalendar().also { it.toStartOfTheWeekByLocale() }
        val daysNamesFormat = DateParser.getSimpleDateFormat("EEE")
        for (i in 0..6) {
            days += daysNamesFormat.format(calendarForDaysNames.time)
            calendarForDaysNames.add(Calendar.DAY_OF_WEEK, 1)
        }
    }

    fun Calendar.isSameDay(argument: Calendar) =
            get(Calendar.YEAR) == argument.get(Calendar.YEAR) &&
            get(Calendar.DAY_OF_YEAR) == argument.get(Calendar.DAY_OF_YEAR)


    fun updateEvents(elements: List<CalendarItemElement>) {
        val flattenDates = dates.flatten()
        events = elements.map {
            // A start before the grid is clamped to the first cell; a start after it yields index
            // -1, and the filter drops the event.
            val startDay: Day? = findFirstDay(flattenDates, it)
            val endDay: Day? = findLastDay(flattenDates, it)
            val icon: Bitmap? = if (it.hasIcon()) loadBitmap(it) else null
            Event(
                    startDay?.index ?: -1,
                    endDay?.index ?: if (it.isEndBeforeStart()) startDay?.index ?: -1 else weeksCount * 7,
                    it.name,
                    it.fgColorInt(),
                    it.bgColorInt(),
                    icon
            )
        }
        .filter { it.startIndex >= 0 }
        .sortedWith(compareBy<Event> { it.startIndex }.thenByDescending { it.endIndex - it.startIndex })

        invalidate()
    }

    /**
     * An IOException is logged and yields null, so the event is drawn without an icon.
     */
    private fun loadBitmap(calendarElement: CalendarItemElement): Bitmap? {
        return try {
            val assetName = "calendar_icons/${calendarElement.icon_2}.png"
            val context = RunningApp.getContext()
            val inputStream = context.assets.open(assetName)
            val image = inputStream.use { BitmapFactory.decodeStream(it) }
            image
        } catch (e: IOException) {
            Log.d("MonthView", "loadBitmap", e)
            null
        }
    }

    private fun findDay(flattenDates: List<Day>, day: Int, month: Int, year: Int) =
            flattenDates.find { it.date == day && it.month == month && it.year == year }

    private fun findFirstDay(flattenDates: List<Day>, calendarElement: CalendarItemElement): Day? {
        val (day, month, year) = calendarElement.parseStart()
        return findDay(flattenDates, day, month, year)
                ?: if (isAfter(flattenDates.first(), day, month, year)) flattenDates.first() else null
    }

    /**
     * True when the given date is strictly earlier than day, comparing year, then month, then day
     * of month.
     */
    private fun isAfter(day: Day, date: Int, month: Int, year: Int) =
            year < day.year
                    || year == day.year && month < day.month
                    || year == day.year && month == day.month && date < day.date


    private fun findLastDay(flattenDates: List<Day>, calendarElement: CalendarItemElement): Day? {
        val (day, month, year) = calendarElement.parseEnd()
        return findDay(flattenDates, day, month, year)
    }

    var dates = emptyArray<Array<Day>>()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val dayWidth: Float = canvas.width / 7f
        val dayHeight: Float = (canvas.height - verticalOffset) / weeksCount

        // drawDayNumbers must run before drawEvents, because it resets dayVerticalOffsets for this
        // pass.
        drawGrid(canvas, dayWidth, dayHeight)
        drawDayNames(canvas, dayWidth)
        drawDayNumbers(canvas, dayWidth, dayHeight)
        drawEvents(canvas, dayWidth, dayHeight)
    }

    private fun drawGrid(canvas: Canvas, dayWidth: Float, dayHeight: Float) {
        //vertical lines
        for (i in 0..6) {
            val x = dayWidth * i
            canvas.drawLine(x, 0f, x, canvas.height.toFloat(), gridPaint)
        }
        //horizontal lines
        for (i in 0..5) {
            val y = dayHeight * i + verticalOffset
            canvas.drawLine(0f, y, canvas.width.toFloat(), y, gridPaint)
        }
        //top line
        canvas.drawLine(0f, 0f, canvas.width.toFloat(), 0f, gridPaint)
    }

    private fun drawDayNames(canvas: Canvas, dayWidth: Float) {
        for (i in 0..6) {
            // Each name is centered in its column, with its baseline one day-text size below the
            // top.
            canvas.drawText(days[i], dayWidth * (i + 1) - dayWidth / 2, spToPx(14f), dayPaint)
        }
    }

    private fun drawDayNumbers(canvas: Canvas, dayWidth: Float, dayHeight: Float) {
        var order = 0
        for (i in 0 until weeksCount) {
            for (j in 0..6) {
                val y = dayHeight * i + verticalOffset
                canvas.drawText(dates[i][j].date.toString(), dayWidth * j + dayWidth / 2,
                        y + dayPaint.textSize, dayPaint(dates[i][j]))

                // Resets the cell's stack to just below the number, so bars from the previous draw
                // don't accumulate.
                dayVerticalOffsets.put(order, dayPaint.textSize.toInt())
                ++order
            }
        }
    }

    private fun drawEvents(canvas: Canvas, dayWidth: Float, dayHeight: Float) {
        events.forEach { drawEvent(canvas, it, dayWidth, dayHeight) }
    }

    private fun drawEvent(canvas: Canvas, event: Event, dayWidth: Float, dayHeight: Float) {
        // Line height of the bar text; the 0.2 share above the text size is subtracted again at
        // the baseline below.
        val textHeight = eventTextPaint.textSize * 1.2f
        val eventCount = maxOf(event.endIndex - event.startIndex + 1, 1)
        // The part of the span that fits before the row ends. Example: startIndex 5 and endIndex 9
        // give eventCount 5 and countInSameWeek min(5, 2) = 2, covering cells 5 and 6.
        val countInSameWeek = minOf(eventCount, 7 - event.startIndex % 7)

        val baseX = (event.startIndex % 7) * dayWidth
        val rowY = (event.startIndex / 7) * dayHeight + verticalOffset
        // Only the start cell's offset is read, so the bar's slot comes from the stack height in
        // that cell.
        val dayOffset = dayVerticalOffsets[event.startIndex].toFloat()
        val baseY = rowY + dayOffset

        val x1 = baseX + eventsPadding
        val y1 = baseY + eventsPadding
        val x2 = baseX - eventsPadding + dayWidth * countInSameWeek
        val y2 = baseY + eventsPadding * 2f + textHeight

        // The rest of the span continues on the next row from its first cell; in the example
        // above, nextEvent covers 7..9.
        if (eventCount > countInSameWeek) {
            val nextEvent = event.copy(startIndex = (event.startIndex / 7 + 1) * 7)
            if (nextEvent.startIndex <= nextEvent.endIndex) {
                drawEvent(canvas, nextEvent, dayWidth, dayHeight)
            }
        }

        val occupiedHeight = dayOffset + textHeight + eventsPadding * 2f
        // no room left in the cell: draw an ellipsis marker in each day instead of the event
        if (occupiedHeight > dayHeight) {
            val x = baseX + dayWidth/2f
            // The marker sits midway between the stack bottom and the cell bottom. Offsets are not
            // advanced here, so later events in that cell draw their markers at the same spot.
            val y = rowY + dayHeight - ((dayHeight - dayOffset)/2f)

            for (i in 0 until countInSameWeek) {
                canvas.drawText("...", x + dayWidth * i, y, moreTextPaint)
            }
            return
        }

        canvas.drawRoundRect(RectF(x1, y1, x2, y2), BG_CORNER_RADIUS, BG_CORNER_RADIUS,
                eventBgPaint.apply { color = event.bgColor })

        var iconsOffset = 0f
        if (event.icon != null) {
            // The icon width is added to the text's x start and removed from the text's allowed
            // width.
            iconsOffset = (y2 - y1 - eventsPadding*2)
            canvas.drawBitmap(event.icon, null,
                    RectF(x1 + eventsPadding, y1 + eventsPadding, x1 + iconsOffset, y1 + iconsOffset),
                    iconsPaint(event)
            )
        }

        // The allowed width is the segment width minus padding and icon.
        val text: CharSequence = TextUtils.ellipsize(event.title, eventTextPaint,
                dayWidth * countInSameWeek - eventsPadding - iconsOffset, TextUtils.TruncateAt.END)

        // Only as many characters of title as the ellipsized text holds are drawn, with the
        // baseline placed padding plus the descent share above the bar bottom.
        canvas.drawText(event.title, 0, text.length,
                baseX + eventsPadding * 2f + iconsOffset, y2 - eventsPadding - eventTextPaint.textSize * 0.2f,
                eventTextPaint.apply { color = event.fgColor })

        // Moves the stack below this bar in every cell the segment covers, so later events in
        // those cells go underneath.
        for (i in 0 until countInSameWeek) {
            dayVerticalOffsets.put(event.startIndex + i, occupiedHeight.toInt())
        }
    }

    /**
     * SRC_ATOP keeps the icon's alpha and paints it in the event's foreground color.
     */
    private fun iconsPaint(event: Event) = eventIconsPaint.apply {
        colorFilter = PorterDuffColorFilter(event.fgColor, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Today's color wins over the current-month color.
     */
    private fun dayPaint(day: Day) =
            if (day.isToday) dayPaintToday
            else if (day.currentMonth) dayPaintThisMonth
            else dayPaintOtherMonth
}
