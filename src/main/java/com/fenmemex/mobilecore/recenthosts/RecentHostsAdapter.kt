/*
 * Shows the stored hosts in a list adapter whose rows each carry a remove icon. Tapping the icon
 * deletes that host from storage and from the adapter's own list.
 */
package com.fenmemex.mobilecore.recenthosts

import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.fenmemex.mobilecore.R

/**
 * The hosts.filter() call with no constraint gives the adapter a copied list of all stored hosts.
 */
class RecentHostsAdapter @JvmOverloads constructor(context: Context, val hosts: RecentHosts = RecentHosts(PreferenceManager.getDefaultSharedPreferences(context))) :
    ArrayAdapter<String>(context, R.layout.host_suggestion, R.id.text, hosts.filter()) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // The listener is set again on each bind because a recycled view would otherwise keep the
        // position of its earlier row.
        view.findViewById<View>(R.id.imageRemove).setOnClickListener { onDeleteClick(position) }
        return view
    }

    private fun onDeleteClick(position: Int) {
        getItem(position)?.also {
            hosts.remove(it)
            remove(it)
            notifyDataSetChanged()
        }
    }
}
