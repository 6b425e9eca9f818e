/*
 * Binds calendar items to rows that each show a name and a tinted icon. Each row's tints come from
 * the item's background color. The icon is loaded by Picasso from bundled assets, or cleared when
 * the item has none. One shared click listener reads the bound item back from the row's tag and
 * passes it to the callback given at construction. The list cannot change after construction, so
 * callers replace the whole adapter to show new items.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract

class CalendarDayRecyclerViewAdapter(
        private val mValues: List<CalendarItemElement>,
        private val mListener: (CalendarItemElement?) -> Unit
) :
        RecyclerView.Adapter<CalendarDayRecyclerViewAdapter.ViewHolder>() {

    val picasso = NetInteract.getInstance().getPicasso(RunningApp.getContext())

    private val mOnClickListener: View.OnClickListener

    init {
        // The cast works only because onBindViewHolder sets every row's tag to its item before
        // attaching this listener.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as CalendarItemElement
            mListener(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.calendar_day_element, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mContentView.text = item.name
        // The background takes the item's own color, and the glyph gets black or white, whichever
        // contrasts with that color.
        holder.mIcon.backgroundTintList = ColorStateList.valueOf(item.bgColorInt())
        holder.mIcon.imageTintList = ColorStateList.valueOf(item.fgColorInt())
        if (item.hasIcon()) {
            // The icon name becomes the file name under calendar_icons in the app assets.
            picasso
                    .load("file:///android_asset/calendar_icons/${item.icon_2}.png")
                    .into(holder.mIcon)
        } else {
            // Rows are recycled, so without this an icon from an earlier item would stay visible.
            holder.mIcon.setImageDrawable(null)
        }
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById(R.id.content)
        val mIcon: ImageView = mView.findViewById(R.id.icon)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
