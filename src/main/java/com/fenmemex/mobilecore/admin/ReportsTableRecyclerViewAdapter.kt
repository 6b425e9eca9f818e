/*
 * Binds ReportData items from a PagedList into report rows and diffs updates with
 * ReportDataComparator. Each bound row carries its report in the view tag. One shared click
 * listener reads that tag back and passes the report to onSelected. Dates go through toLocale and
 * then the shared formatter, and non-positive timestamps print as empty text.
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
import com.fenmemex.mobilecore.admin.data.ReportData
import com.fenmemex.mobilecore.client.DateParser
import java.text.DateFormat

/**
 * [RecyclerView.Adapter] that displays a paged list of [ReportData].
 */
class ReportsTableRecyclerViewAdapter(val onSelected: (ReportData) -> Unit) :
    PagedListAdapter<ReportData, ReportsTableRecyclerViewAdapter.ViewHolder>(
        ReportDataComparator
    ) {

    /**
     * One listener serves all rows; it finds the report through the view tag, so rows need no
     * per-position lambda. A view whose tag isn't a ReportData is ignored.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            if (v != null) {
                val item = v.tag as? ReportData
                item?.let { onSelected.invoke(it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rt_statistics_report, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem returns null for a placeholder that is not yet loaded; such a holder is left as
        // it was.
        val item = getItem(position)
        item?.let {
            with(holder.itemView) {
                // mOnClickListener reads this tag back when the row is tapped.
                tag = item
            }
            holder.author.text = item.author
            // Creation date is given in epoch seconds
            holder.createdDate.text = printDate(item.createdDate * 1000)
            holder.mLabel.text = item.name
            // A NaN average means no run stats: avgExecTime 2.5 with count 4 shows "2.5 | 4",
            // while NaN shows empty text.
            holder.runStat.text =
                if (!item.avgExecTime.isNaN()) "${item.avgExecTime} | ${item.count}" else ""
            holder.lastExecutedBy.text = item.lastExecutedBy
            // lastExecutedDate is passed unscaled, while createdDate above is multiplied by 1000,
            // for example 1,700,000,000 s to 1,700,000,000,000 ms.
            holder.lastExecutedDate.text = printDate(item.lastExecutedDate)
            holder.itemView.setOnClickListener(mOnClickListener)
        }
    }

    /**
     * Created once per adapter and shared by both dates of every row.
     */
    val formatter: DateFormat = defaultDateOnlyFormat()
    /**
     * Zero or negative timestamps print as empty text; other values are shifted by toLocale and
     * then formatted.
     */
    fun printDate(timestamp: Long): CharSequence {
        return if (timestamp > 0) {
            formatter.format(toLocale(timestamp))
        } else {
            ""
        }
    }


    /**
     * Subtracts the offset that DateParser.getTimeZone() gives for that instant: with an offset of
     * 3,600,000 ms, 10,000,000 becomes 6,400,000.
     */
    fun toLocale(utc: Long): Long {
        return utc - DateParser.getTimeZone().getOffset(utc)
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mLabel: TextView = mView.findViewById(R.id.textViewLabel)
        val author: TextView = mView.findViewById(R.id.textViewAuthor)
        val runStat: TextView = mView.findViewById(R.id.textViewRunStat)
        val lastExecutedDate: TextView = mView.findViewById(R.id.textViewLastExecDate)
        val createdDate: TextView = mView.findViewById(R.id.textViewCreatedDate)
        val lastExecutedBy: TextView = mView.findViewById(R.id.textViewLastExecBy)
    }

    /**
     * Rows match by id. Contents count as equal only when id, count, avgExecTime,
     * lastExecutedDate, lastExecutedBy and name all match, and only then is the rebind skipped.
     */
    object ReportDataComparator : DiffUtil.ItemCallback<ReportData>() {
        override fun areItemsTheSame(oldItem: ReportData, newItem: ReportData): Boolean {
            // Id is unique.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ReportData, newItem: ReportData): Boolean {
            return oldItem.id == newItem.id &&
                    oldItem.count == newItem.count &&
                    oldItem.avgExecTime == newItem.avgExecTime && oldItem.lastExecutedDate == newItem.lastExecutedDate && oldItem.lastExecutedBy == newItem.lastExecutedBy && oldItem.name == newItem.name
        }
    }

}
