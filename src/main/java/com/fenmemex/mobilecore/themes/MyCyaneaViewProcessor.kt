/*
 * Reads the raw android:background and android:backgroundTint attributes of inflated TextViews.
 * Views whose layout referred to particular colour resources are given fixed colours.
 */
package com.fenmemex.mobilecore.themes

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.jaredrummler.cyanea.Cyanea
import com.jaredrummler.cyanea.inflator.CyaneaViewProcessor
import com.fenmemex.mobilecore.R

class MyCyaneaViewProcessor : CyaneaViewProcessor<TextView>() {
    override fun getType(): Class<TextView> {
        return TextView::class.java
    }

    override fun process(view: TextView, attrs: AttributeSet?, cyanea: Cyanea) {
        Log.d("Theme", "process text view $view")
        // This gets the resource id named in the layout, not the resolved colour, so only a direct
        // reference to that colour resource matches. The value is 0 when the attribute is absent
        // and null when there are no attrs.
        val background= attrs?.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", 0)
        if (background == R.color.history_bg) {
            view.setBackgroundColor(Color.RED)
        }
        if (background == R.color.login_button_res) {
            view.setBackgroundColor(Color.BLUE)
        }

        val backgroundTint= attrs?.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "backgroundTint", 0)
        // A matching tint is applied through the view's MaterialButton tint list.
        if (backgroundTint == R.color.login_button_res) {
            (view as MaterialButton).setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
        }

    }
}
