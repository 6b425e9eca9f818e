/*
 * Renders server apps as side-menu rows by supplying each row's left icon and label to the generic
 * side-menu adapter.
 */
package com.fenmemex.sbmmobile.sidebar

import android.content.Context
import android.widget.TextView

import com.fenmemex.mobilecore.homescreen.GenericSideMenuAdapter
import com.fenmemex.sbmmobile.ServerApp

class PinnedAppsAdapter(context: Context, objects: List<ServerApp>,
                        currentIndex: Int = 0)
    : GenericSideMenuAdapter<ServerApp>(context, objects, currentIndex) {

    override fun setUpIcon(view: TextView, item: ServerApp?, color: Int) {
        // Nothing is drawn when the item or its icon is null.
        item?.icon?.loadToLeft(view, null, color)
    }

    override fun setText(textView: TextView, item: ServerApp?) {
        // A null item shows " null", because string templates render null as that text.
        textView.text = " ${item?.name}"
    }
}
