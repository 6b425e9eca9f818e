/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): <sub> elements
 * as SubscriptSpans. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.text.style.SubscriptSpan;

import org.xml.sax.Attributes;

public class SubscriptSpanTagHandler extends SimpleSpanTagHandler<SubscriptSpan> {

    @Override
    public String[] getSupportedTags() {
        return new String[]{"sub"};
    }

    @Override
    public SubscriptSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new SubscriptSpan();
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return SubscriptSpan.class;
    }
}
