/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): <sup> elements
 * as SuperscriptSpans. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.text.style.SuperscriptSpan;

import org.xml.sax.Attributes;

public class SuperscriptSpanTagHandler extends SimpleSpanTagHandler<SuperscriptSpan> {

    @Override
    public String[] getSupportedTags() {
        return new String[]{"sup"};
    }

    @Override
    public SuperscriptSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new SuperscriptSpan();
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return SuperscriptSpan.class;
    }
}
