/*
 * Defines a submit-navigation element with a link icon that stores the given url as its link and
 * passes its own id to a form fragment.
 */
package com.fenmemex.sbmmobile.wcfolders

import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.homescreen.LoadableIcon
import com.fenmemex.mobilecore.homescreen.LoadableVectorIcon
import com.fenmemex.mobilecore.homescreen.SubmitNavElement
import com.fenmemex.sbmmobile.R

class SubmitNavElementLink(title : String, id : Int, url : String) : SubmitNavElement(title, id) {

    override fun initIcon(): LoadableIcon = LoadableVectorIcon(R.drawable.link_icon_tint)

    init {
        link = url
    }

    override fun setQuickLinksIdIfNeeded(fragment: FormFragment?) {
        // Writes the id under quickLinkId, and does nothing when the fragment or its arguments are
        // null.
        fragment?.arguments?.putInt("quickLinkId", id)
    }

}
