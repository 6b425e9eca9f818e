/*
 * Binds a list of analytics widgets to card views showing host, label, value, a small history
 * chart and, for invalid widgets, their valid range. The fragment builds it once and then calls
 * update with each new list and the event that caused it. update compares the old and new sizes to
 * choose a fine-grained notification. Clicks find their widget through the tag set on each card.
 */
package com.fenmemex.mobilecore.admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.admin.data.AnalyticsWidget
import com.fenmemex.mobilecore.admin.data.ListEvent
import com.fenmemex.mobilecore.admin.view.MinimalChart

class AnalyticsDashboardRecyclerViewAdapter(
    var list: List<AnalyticsWidget>,
    val onItemClick: (View, AnalyticsWidget, Int) -> Unit

    ) :
    RecyclerView.Adapter<AnalyticsDashboardRecyclerViewAdapter.ViewHolder>() {

    /**
     * Resolved once from the application context when the adapter is constructed, then reused for
     * every invalid widget.
     */
    private val colorInvalid = ContextCompat.getColor(RunningApp.getContext(), R.color.empty_required_label)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.analytics_widget, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        // The widget is stored as the tag so the shared click listener can recover it without
        // tracking positions.
        holder.itemView.tag = list[position]
        holder.mHost.text = list[position].host()
        holder.mLabel.text = list[position].label()
        holder.mValue.text = "${list[position].value} ${list[position].yText}"
        holder.validRangeValue.text = list[position].validRange

        // Valid widgets use INVISIBLE rather than GONE, so the range views keep their space and
        // the card height stays the same either way.
        if (list[position].isValid) {
            holder.minimalChart.accentColor = holder.minimalChart.primaryColor
            holder.validRangeLabel.visibility = View.INVISIBLE
            holder.validRangeValue.visibility = View.INVISIBLE
        } else {
            holder.minimalChart.accentColor = colorInvalid
            holder.validRangeLabel.visibility = View.VISIBLE
            holder.validRangeValue.visibility = View.VISIBLE
        }
        holder.minimalChart.setFixedMaxValue(list[position].maxDisplayValue?.toFloat())
        holder.minimalChart.setChartValues(list[position].history)

        with(holder.itemView) {
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mLabel: TextView = view.findViewById(R.id.textViewLabel)
        val mHost: TextView = view.findViewById(R.id.textViewHost)
        val mValue: TextView = view.findViewById(R.id.textViewValue)
        val minimalChart: MinimalChart = view.findViewById(R.id.gradientChart)
        val validRangeLabel: TextView = view.findViewById(R.id.validRangeLabel)
        val validRangeValue: TextView = view.findViewById(R.id.validRangeValue)
    }

    /**
     * The position passed on is the widget's first index in the current list by equality, or -1 if
     * the list no longer contains it.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        onItemClick(v, v.tag as AnalyticsWidget, list.indexOf(v.tag as AnalyticsWidget))
    }

    fun update(widgets: List<AnalyticsWidget>, e: ListEvent?) {
        // The size change is computed before list is replaced. Example: the old size is 5, the new
        // size is 4 and the event is Deleted(2), so change is -1 and row 2 is removed.
        val change = widgets.size - list.size
        list = widgets
        when {
            e is ListEvent.Moved && change == 0 -> notifyItemMoved(e.from, e.to)
            e is ListEvent.Updated && change == 0 -> notifyItemChanged(e.position)
            e is ListEvent.Deleted && change == -1 -> notifyItemRemoved(e.position)
            e is ListEvent.Added && change == 1 -> notifyItemInserted(e.position)
            // An event whose size change does not match falls through. With equal sizes every row
            // is refreshed, otherwise the whole data set is reloaded.
            change == 0 -> notifyItemRangeChanged(0, widgets.size)
            else -> notifyDataSetChanged()
        }
    }
}
