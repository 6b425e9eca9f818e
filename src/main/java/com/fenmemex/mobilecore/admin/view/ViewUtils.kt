/*
 * Extension helpers that connect Android widgets to lambda callbacks: a ViewPager reports page
 * selections, a Chip opens a popup menu of choices, and a Fragment shows a Material date-range
 * picker. Each helper registers a listener and passes the chosen value to the caller's lambda. The
 * page helper uses the private listener class at the end of the file, which ignores scroll events.
 */
package com.fenmemex.mobilecore.admin.view

import androidx.appcompat.widget.PopupMenu
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.fenmemex.mobilecore.R

fun ViewPager.addOnPageSelectedListener(onSelected: (position: Int) -> Unit) {
    addOnPageChangeListener(OnPageSelectedListener(onSelected))
}

fun <T> Chip.setUpMenu(
        selections: List<T>,
        toText: (selection: T) -> CharSequence = { it.toString() },
        onSelect: (selection: T) -> Unit) {
    // A new PopupMenu is built on every click and anchored to the clicked view, with one item per
    // selection in list order. Returning true marks the menu click as handled.
    setOnClickListener { v ->
        PopupMenu(v.context, v).apply {
            selections.forEach { item ->
                menu.add(toText(item)).setOnMenuItemClickListener {
                    onSelect(item); true
                }
            }
        }.show()
    }
}

fun Fragment.showDateRangePicker(
        selection: Pair<Long, Long>?,
        onSelected: (Pair<Long, Long>) -> Unit) {
    val constraints = CalendarConstraints.Builder()

    // With no selection the picker opens with default constraints. A range of 1000 to 3000 ms
    // opens at 2000; a null element in the pair throws at the !!.
    if (selection != null ) {
        // Open the calendar in the middle of the current range
        constraints.setOpenAt(
                (selection.first!! + selection.second!!) / 2) }

    MaterialDatePicker.Builder.dateRangePicker()
            .setCalendarConstraints(constraints.build())
            .setTheme(R.style.Theme_MyTheme_MaterialCalendar)
            .setSelection(selection)
            .build()
            .apply { addOnPositiveButtonClickListener { onSelected(it) } }
            .also { dialog -> fragmentManager?.run { dialog.show(this, "dialog") } }
}

/**
 * Only onPageSelected is forwarded; the scroll callbacks are left empty.
 */
private class OnPageSelectedListener(val onSelected: (position: Int) -> Unit) : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) { onSelected(position) }
}
