/*
 * Converts between ForegroundRGBColorSpan and HTML span tags styled "color: rgb(r, g, b);" for the
 * rich-text library. The find step pulls out the comma list, and the build step turns that list
 * into a colour. The start and end tag methods write the colour back as a styled span.
 */
package com.fenmemex.mobilecore.rte

import android.graphics.Color

import com.commonsware.cwac.richtextutils.SpanTagHandler

import java.util.regex.Pattern

import org.xml.sax.Attributes

class ForegroundRGBColorSpanTagHandler : SpanTagHandler<ForegroundRGBColorSpan>() {

    companion object {
        /**
         * The whole style value must match, so any extra declaration or a missing space after a
         * comma gives no match.
         */
        val RGB_COLOR_PATTERN = Pattern.compile("color: rgb\\(([0-9]{0,3}, [0-9]{0,3}, [0-9]{0,3})\\);")
    }

    override fun getSupportedCharacterStyle(): Class<*> {
        return ForegroundRGBColorSpan::class.java
    }

    override fun findContextForTag(name: String?, a: Attributes?): String? {
        if ("span" == name && a != null) {
            val value = a.getValue("style")
            if (value != null) {
                val matcher = RGB_COLOR_PATTERN.matcher(value)
                if (matcher.matches()) {
                    return matcher.group(1)
                }
            }
        }
        return null
    }

    override fun buildSpanForTag(name: String?, a: Attributes?, context: String?): ForegroundRGBColorSpan {
        // A span found without an rgb context gets colour 0.
        context ?: return ForegroundRGBColorSpan(0)
        // For example, "12, 34, 255" splits into 12, 34 and 255 for Color.rgb.
        val rgb = context.split(", ").map { it.toInt() }
        val color = Color.rgb(rgb[0], rgb[1], rgb[2])
        return ForegroundRGBColorSpan(color)
    }

    override fun getStartTagForSpan(span: ForegroundRGBColorSpan): String {
        // Only the red, green and blue parts are written, so alpha is not kept when the span is
        // saved as a tag.
        val foregroundColor = span.foregroundColor
        val red: Int = (Color.red(foregroundColor))
        val green: Int = (Color.green(foregroundColor))
        val blue: Int = (Color.blue(foregroundColor))
        return "<span style=\"color: rgb(${red}, ${green}, ${blue});\">"
    }

    override fun getEndTagForSpan(span: ForegroundRGBColorSpan?): String {
        return "</span>"
    }
}
