/*
 * Called by Cyanea for Toolbar views, it sets the toolbar background to the theme's primary colour
 * and replaces any background set in the layout.
 */
package com.fenmemex.mobilecore.themes

import android.util.AttributeSet

import androidx.appcompat.widget.Toolbar

import com.jaredrummler.cyanea.Cyanea
import com.jaredrummler.cyanea.inflator.CyaneaViewProcessor

class CyaneaToolbarViewProcessor : CyaneaViewProcessor<Toolbar>() {
    override fun getType(): Class<Toolbar> {
        return Toolbar::class.java
    }

    override fun process(view: Toolbar, attrs: AttributeSet?, cyanea: Cyanea) {
        view.setBackgroundColor(cyanea.primary)
    }
}
