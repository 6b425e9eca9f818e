/*
 * Shows a list of BaseElement items in a RecyclerView, each row with the element's icon and name.
 * Click and long-click handling uses one pair of listeners shared by all rows. Each bound row
 * stores its element in the view tag, so a listener can tell which element was touched. update
 * swaps in a whole new list and redraws every row.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenmemex.mobilecore.homescreen.BaseElement
import com.fenmemex.sbmmobile.R

class QuickLinksRecyclerViewAdapter(
        private var mValues: List<BaseElement>,
        private val mListener: (BaseElement) -> Unit,
        private val mLongClickListener: (BaseElement) -> Boolean)
    : RecyclerView.Adapter<QuickLinksRecyclerViewAdapter.ViewHolder>() {

    /**
     * Shared by every row; it reads the element back from the view tag, so it relies on
     * onBindViewHolder having set that tag.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        mListener(v.tag as BaseElement)
    }
    /**
     * Passes on the callback's Boolean, which tells Android whether the long press was consumed.
     */
    private val mOnLongClickListener = View.OnLongClickListener { v ->
        mLongClickListener(v.tag as BaseElement)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_linkitem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        item.icon.loadTo(holder.mIdView)
        holder.mContentView.text = item.name

        with(holder.mView) {
            // Set again on each bind, so a recycled view reports the element it now shows.
            tag = item
            setOnClickListener(mOnClickListener)
            setOnLongClickListener(mOnLongClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: ImageView = mView.findViewById(R.id.icon)
        val mContentView: TextView = mView.findViewById(R.id.content)

    }

    /**
     * Replaces the list without diffing, so every visible row is rebound.
     */
    fun update(list : List<BaseElement>) {
        mValues = list
        notifyDataSetChanged()
    }
}
