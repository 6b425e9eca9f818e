/*
 * List adapter for a side menu that draws each row either as a coloured text item or as a
 * separator, as getItemViewType decides. For text rows, getView sets the colour first, then calls
 * the hasIcon, setUpIcon and setText hooks that subclasses override. currentIndex marks the one
 * highlighted row.
 */
package com.fenmemex.mobilecore.homescreen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.fenmemex.mobilecore.R

open class GenericSideMenuAdapter<T>(context: Context, objects: List<T>, var currentIndex: Int = 0) :
	ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
	// view type 0 is a regular drawer item, anything else is a separator
	if (getItemViewType(position) == 0) {
	    val view = super.getView(position, convertView, parent)
	    if (view is TextView) {
		// Only the row at currentIndex gets white text and the selected background. For example,
		// with currentIndex 2 only position 2 is highlighted, and -1 matches no row. The same
		// colour resource goes to setUpIcon so the icon can match the text.
		val colorRes =
			if (currentIndex == position) R.color.background_white else R.color.cyanea_primary_reference
		view.setTextColor(view.context.resources.getColor(colorRes))
		val item = getItem(position)
		if (hasIcon(position)) {
		    setUpIcon(view, item, colorRes)
		}
		setText(view, item)
	    }
	    view.setBackgroundResource(
		    if (currentIndex == position) R.drawable.nav_drawer_selected_item_bg else R.drawable.nav_drawer_item_bg)
	    return view
	} else {
	    @Suppress("NAME_SHADOWING") var convertView = convertView
	    if (convertView == null) {
		// Separators reuse the recycled view when there is one and inflate the separator layout
		// only when there is none.
		convertView = LayoutInflater.from(parent.context).inflate(R.layout.nav_drawer_separator, null)
	    }
	    return convertView
	}
    }

    open fun setText(textView: TextView, item: T?) {
	// default is no text
    }

    open fun setUpIcon(view: TextView, item: T?, color: Int) {
	// default is no icon
    }

    open fun hasIcon(position: Int): Boolean {
	// default is icons on all
	return true
    }

}
