/*
 * Binds paged Notification items into rows showing host, label, valid range, component and group,
 * a formatted start date and recipients, and reports row taps through onSelected. Each bound row
 * keeps its item in the view tag, which the one shared click listener reads back, and the diff
 * callback matches items by id.
 */
package com.fenmemex.mobilecore.admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.Notification
import com.fenmemex.mobilecore.client.DateParser
import kotlinx.android.synthetic.main.analytics_notification.view.*
import java.util.TimeZone

class AnalyticsNotificationsRecyclerViewAdapter(val onSelected: (Notification) -> Unit)
    : PagedListAdapter<Notification, AnalyticsNotificationsRecyclerViewAdapter.ViewHolder>(NotificationComparator) {

    /**
     * Handles click events by passing the tagged notification to onSelected
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        val item = v.tag as? Notification
        if(item != null) {
            onSelected(item)
        }
    }

    val formatter = defaultDateTimeFormat()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.analytics_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A null item from the paged list is not bound.
        val item = getItem(position) ?: return

        with(holder.itemView) {
            tag = item
        }

        holder.mHost.text = item.host
        holder.mLabel.text = item.label
        holder.validRangeValue.text = item.validRange
        holder.textComponentGroup.text = item.component + " > " + item.group
        holder.startDate.text = printDate(item.startDate)
        holder.textRecipients.apply {
            // A space is added after each separator, e.g. "a;b" becomes "a; b"; null recipients
            // leave the text empty, which hides the view.
            text = item.recipients?.replace(";", "; ")
            visibility = if(text.isEmpty()) View.GONE else View.VISIBLE
        }

        with(holder.itemView) {
            setOnClickListener(mOnClickListener)
        }
    }

    fun printDate(timestamp: Long): CharSequence {
        return formatter.format(timestamp.toLocale())
    }

    /**
     * Subtracts the offset of DateParser's time zone at that instant before formatting; with an
     * offset of 3,600,000 ms, 7,200,000 becomes 3,600,000.
     */
    fun Long.toLocale(): Long {

        val utc = this
        val tz: TimeZone = DateParser.getTimeZone()

        return utc - tz.getOffset(utc)
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mLabel: TextView = mView.textViewLabel
        val mHost: TextView = mView.textViewHost
        val startDate: TextView = mView.textViewDate
        val textRecipients: TextView = mView.textRecipients
        val validRangeValue: TextView = mView.validRangeValue
        val textComponentGroup: TextView = mView.textComponentGroup
    }

    object NotificationComparator : DiffUtil.ItemCallback<Notification>() {

        override fun areItemsTheSame(oldItem: Notification, newItem: Notification): Boolean {
            return oldItem.id == newItem.id
        }

        /**
         * Contents are judged by id alone, so an item whose other fields change but whose id stays
         * the same counts as unchanged and is not rebound.
         */
        override fun areContentsTheSame(oldItem: Notification, newItem: Notification): Boolean = oldItem.id == newItem.id
    }
}
