/*
 * Makes a piece of text act as a link that opens a map app at given coordinates; the companion's
 * pattern tells which strings count as coordinates.
 */
package com.fenmemex.mobilecore.form

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import java.util.regex.Pattern

class ClickableGeoSpan(val location: String, val label: String = "") : ClickableSpan(), View.OnClickListener {

    override fun onClick(view: View) {
        val context = view.context
        openMaps(context)
    }

    fun openMaps(context: Context) {
        // For location "51.5,-0.12" and label "Home" this gives
        // "geo:51.5,-0.12?q=51.5,-0.12(Home)"; an empty label still adds "()".
        val uri = Uri.parse("geo:$location?q=$location($label)")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        context.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
    }

    companion object {
        /**
         * Needs a decimal point on both sides and no spaces, so "51.5,-0.12" matches but
         * "51,-0.12" and "51.5, -0.12" do not.
         */
        private val GEO_PATTERN = Pattern.compile("-?\\d+\\.\\d+,-?\\d+\\.\\d+")

        @JvmStatic
        fun isLocationCoordinates(s: String): Boolean = GEO_PATTERN.matcher(s).matches()
    }
}
