/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): <u> elements
 * as UnderlineSpans. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.text.style.UnderlineSpan;

import org.xml.sax.Attributes;

public class UnderlineSpanTagHandler extends SimpleSpanTagHandler<UnderlineSpan> {

    @Override
    public String[] getSupportedTags() {
        return new String[]{"u"};
    }

    @Override
    public UnderlineSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new UnderlineSpan();
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return UnderlineSpan.class;
    }
}
