/*
 * Shows calendars in a RecyclerView, one row per list entry, with the name in the content text
 * view. Each bound row keeps its calendar as the view tag, so one shared click listener can pass
 * the clicked calendar to the onClick callback. update replaces the whole list and redraws the
 * rows.
 */
package com.fenmemex.sbmmobile.calendars

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenmemex.sbmmobile.R

/**
 * [RecyclerView.Adapter] that can display a [CalendarsAPI.Calendar].
 */
class MyCalendarElementRecyclerViewAdapter(private var mValues: List<CalendarsAPI.Calendar>, private val onClick: (CalendarsAPI.Calendar) -> Unit) :
    RecyclerView.Adapter<MyCalendarElementRecyclerViewAdapter.ViewHolder>() {

    /**
     * Reads the calendar from the tag set during binding, so a single listener instance serves
     * every row.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        onClick(v.tag as CalendarsAPI.Calendar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_calendarelement, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mContentView.text = item.name

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    fun update(list: List<CalendarsAPI.Calendar>) {
        mValues = list
        // Refreshes every row because no per-item difference is computed.
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById<View>(R.id.content) as TextView

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
