/*
 * Drawable that stacks one rounded bar per colour from top to bottom, dividing its height among
 * them.
 */
package com.fenmemex.mobilecore.homescreen

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class TagDrawable(density: Float,
		  colors: List<Int>) : Drawable() {
    /**
     * The bars reach from -tagWidth to tagWidth across, centred on canvas x 0, and use tagWidth as
     * their corner radius.
     */
    private val tagWidth = density * 8
    private val paints: List<Paint> = colors.map { color -> Paint().apply { this.color = color } }

    override fun draw(canvas: Canvas) {
	if (paints.isNotEmpty()) {
	    // The height is split by integer division, and each bar reaches offset past the top of the
	    // next one. For example, density 2 gives tagWidth 16 and offset 4. A height of 100 with 3
	    // colours gives 33, so the bars span 0–37, 33–70 and 66–103.
	    val height = bounds.height().div(paints.size)
	    val offset = tagWidth.div(4f)
	    var bottom = offset
	    for (paint in paints) {
		val top = bottom - offset
		bottom += height
		canvas.drawRoundRect(-tagWidth, top, tagWidth, bottom, tagWidth, tagWidth, paint)
	    }
	}
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.OPAQUE", "android.graphics.PixelFormat"))
    override fun getOpacity(): Int {
	return PixelFormat.TRANSLUCENT
    }
}
