/*
 * Drawer adapter for NavDrawerItem lists that shows each item's name and tinted icon. An item
 * whose icon resource is 0 becomes a disabled separator row (view type 1). findCurrentIndex maps a
 * shown fragment back to a row position.
 */
package com.fenmemex.mobilecore.homescreen

import android.content.Context
import android.widget.TextView

import androidx.fragment.app.Fragment

open class NavDrawerMenuAdapter(context: Context,
			   objects: List<NavDrawerItem>,
			   currentIndex: Int = 0) :
	GenericSideMenuAdapter<NavDrawerItem>(context, objects, currentIndex) {

    override fun setText(textView: TextView, item: NavDrawerItem?) {
	textView.setText(item?.nameRes ?: 0)
    }

    override fun setUpIcon(view: TextView, item: NavDrawerItem?, color: Int) {
	val drawable = context.resources.getDrawable(icon(item))
	// The icon is tinted with the same colour as the text, so a highlighted row's icon turns white
	// along with its label.
	drawable.setTint(context.resources.getColor(color))
	view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    override fun hasIcon(position: Int): Boolean {
	return getIconRes(position) != 0
    }

    /**
     * Separator rows are not enabled, so they cannot be tapped.
     */
    override fun isEnabled(position: Int): Boolean {
	return getItemViewType(position) == 0
    }

    // items without an icon are shown as separators (view type 1)
    override fun getItemViewType(position: Int): Int {
	return if (getIconRes(position) != 0) {
	    0
	} else {
	    1
	}
    }

    override fun getViewTypeCount(): Int {
	return 2
    }

    private fun getIconRes(position: Int): Int {
	return icon(getItem(position))
    }

    fun icon(item: NavDrawerItem?): Int {
	return item?.iconRes ?: 0
    }

    /**
     * Returns the first row whose item accepts the fragment in isSelected, or -1 when none does.
     * For example, with no matching item the result highlights nothing if it is used as
     * currentIndex.
     */
    fun findCurrentIndex(fragment: Fragment): Int {
	for (i in 0 until count) {
	    val item = getItem(i)
	    if (item != null && item.isSelected(fragment)) {
		return i
	    }
	}
	return -1
    }
}
