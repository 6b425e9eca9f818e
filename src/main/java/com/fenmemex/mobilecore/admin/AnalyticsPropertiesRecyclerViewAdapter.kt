/*
 * Binds each Property in list to one analytics_property row. Each row shows host, label, value,
 * dimension, valid range and a "component > group" line, plus on/off icons for notification and
 * validation. One shared click listener reads the Property stored in the row's tag and opens a
 * dialog with its label and description, so binding must set the tag before a click can show
 * anything. ViewHolder looks up the child views once when a row is inflated, and binding only
 * writes into them.
 */
package com.fenmemex.mobilecore.admin

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.Property
import android.app.AlertDialog

class AnalyticsPropertiesRecyclerViewAdapter(var list: List<Property>) : RecyclerView.Adapter<AnalyticsPropertiesRecyclerViewAdapter.ViewHolder>() {

    /**
     * One listener is shared by all rows and finds its item through the clicked view's tag; a view
     * whose tag is not a Property does nothing.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        (v.tag as? Property)?.let {
            AlertDialog.Builder(v.context)
                    .setTitle(it.label)
                    .setMessage(it.description)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        }
    }

    /**
     * The count always reflects the current list, which is a public var.
     */
    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.analytics_property, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView only passes positions from 0 until getItemCount(), so this index stays
        // inside list.
        val item = list[position]

        with(holder.itemView) {
            // Stores the item for the shared click listener; when a recycled view is rebound, the
            // tag is replaced by the new item.
            tag = item
            holder.mHost.text = item.host
            holder.mLabel.text = item.label
            holder.mValue.text = item.value
            holder.mDimension.text = item.dimension
            holder.validRangeValue.text = item.validRange
            // For example, component "Core" with group "Login" shows "Core > Login".
            holder.textComponentGroup.text = "${item.component} > ${item.group}"
            // A true flag shows the notifications_none icon, and false shows notifications_off;
            // the tint on the next line follows the same flag.
            holder.notificationImageView.setImageResource(if (item.notification) R.drawable.ic_notifications_none_black_24dp else R.drawable.ic_notifications_off_black_24dp)
            holder.notificationImageView.imageTintList = tintColor(holder.itemView.context, item.notification)
            // Validation uses the same pattern: the flag picks the validation or validation_off
            // icon and, through tintColor, the tint.
            holder.validationImageView.setImageResource(if (item.validation) R.drawable.ic_validation_black_24dp else R.drawable.ic_validation_off_black_24dp)
            holder.validationImageView.imageTintList = tintColor(holder.itemView.context, item.validation)
        }

        holder.itemView.setOnClickListener(mOnClickListener)
    }

    /**
     * Turns a flag into a single-colour tint: true resolves cyanea_accent and false resolves
     * history_bg, each against the given context.
     */
    private fun tintColor(context: Context, on: Boolean): ColorStateList {
        return ColorStateList.valueOf(ContextCompat.getColor(context, if (on) R.color.cyanea_accent else R.color.history_bg))
    }

    /**
     * Looks up each child view once per inflated row, so rebinding recycled rows needs no further
     * findViewById calls.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mLabel: TextView = mView.findViewById(R.id.textViewLabel)
        val mHost: TextView = mView.findViewById(R.id.textViewHost)
        val mValue: TextView = mView.findViewById(R.id.textViewValue)
        val mDimension: TextView = mView.findViewById(R.id.textViewDimension)
        val validRangeValue: TextView = mView.findViewById(R.id.validRangeValue)
        val textComponentGroup: TextView = mView.findViewById(R.id.textComponentGroup)
        val notificationImageView: ImageView = mView.findViewById(R.id.notificationImageView)
        val validationImageView: ImageView = mView.findViewById(R.id.validationImageView)
    }
}
