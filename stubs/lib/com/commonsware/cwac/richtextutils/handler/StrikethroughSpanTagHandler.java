/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): <strike> elements
 * as StrikethroughSpans. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.text.style.StrikethroughSpan;

import org.xml.sax.Attributes;

public class StrikethroughSpanTagHandler extends SimpleSpanTagHandler<StrikethroughSpan> {

    @Override
    public String[] getSupportedTags() {
        return new String[]{"strike", "s", "del"};
    }

    @Override
    public StrikethroughSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new StrikethroughSpan();
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return StrikethroughSpan.class;
    }
}
