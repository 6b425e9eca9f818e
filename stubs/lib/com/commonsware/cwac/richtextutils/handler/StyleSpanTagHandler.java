/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): bold (<b>, <strong>)
 * and italic (<i>, <em>) elements as StyleSpans. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import org.xml.sax.Attributes;

public class StyleSpanTagHandler extends SimpleSpanTagHandler<StyleSpan> {

    @Override
    public String[] getSupportedTags() {
        return new String[]{"b", "strong", "i", "em"};
    }

    @Override
    public StyleSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new StyleSpan("b".equalsIgnoreCase(tag) || "strong".equalsIgnoreCase(tag) ? Typeface.BOLD : Typeface.ITALIC);
    }

    /**
     * A span of plain style writes no tag.
     */
    @Override
    public String getStartTagForSpan(StyleSpan span) {
        switch (span.getStyle()) {
            case Typeface.BOLD:
                return "<b>";
            case Typeface.ITALIC:
                return "<i>";
            case Typeface.BOLD_ITALIC:
                return "<b><i>";
            default:
                return "";
        }
    }

    @Override
    public String getEndTagForSpan(StyleSpan span) {
        switch (span.getStyle()) {
            case Typeface.BOLD:
                return "</b>";
            case Typeface.ITALIC:
                return "</i>";
            case Typeface.BOLD_ITALIC:
                return "</i></b>";
            default:
                return "";
        }
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return StyleSpan.class;
    }
}
