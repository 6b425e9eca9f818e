/*
 * Defines a widget element for links of no known kind. It shows an unknown-link icon and, rather
 * than opening anything, shows a short toast naming the element.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.homescreen.LoadableIcon
import com.fenmemex.mobilecore.homescreen.LoadableVectorIcon
import com.fenmemex.mobilecore.homescreen.WidgetElement
import com.fenmemex.sbmmobile.R

class UnknownLink(name : String, id : Int) : WidgetElement(name, id) {

    override fun initIcon(): LoadableIcon = LoadableVectorIcon(R.drawable.ic_rep_unknown_tint)

    /**
     * The manager is ignored. The context comes from RunningApp instead, and the message is filled
     * with this element's name.
     */
    override fun performTransaction(manager: FragmentManager?) {
        val ctx = RunningApp.getContext()
        Toast.makeText(ctx, ctx.getString(R.string.unable_to_open_url, name), Toast.LENGTH_SHORT).show()
    }

}
