/*
 * Extends the nav drawer adapter to show a notification count beside the notifications entry.
 * updateNotifications stores the latest count and asks for a redraw, and setText appends it while
 * each row is rendered.
 */
package com.fenmemex.sbmmobile.sidebar

import android.content.Context
import android.widget.TextView

import com.fenmemex.mobilecore.homescreen.NavDrawerItem
import com.fenmemex.mobilecore.homescreen.NavDrawerMenuAdapter
import com.fenmemex.sbmmobile.R

class SBMNavDrawerAdapter(context: Context, objects: List<NavDrawerItem>, currentIndex: Int)
    : NavDrawerMenuAdapter(context, objects, currentIndex) {

    private var count: NotificationsCount = NotificationsCount.NoInfo

    override fun setText(textView: TextView, item: NavDrawerItem?) {
        super.setText(textView, item)

        // add notifications count if needed
        if (count is NotificationsCount.Count) {
            // Only the row whose name resource is the notifications string gets the suffix; for
            // example, Count(3) appends " (3)".
            if ((item!!.nameRes == R.string.notifications)) {
                textView.append(" (${(count as NotificationsCount.Count).n})")
            }
        }
    }

    fun updateNotifications(count: NotificationsCount) {
        // Refreshing is ignored, so the last known count stays visible until a new result arrives.
        if (count === NotificationsCount.Refreshing) return
        // Data-class equality skips the redraw when the same count arrives again.
        if (count != this.count) {
            this.count = count
            notifyDataSetChanged()
        }
    }
}
