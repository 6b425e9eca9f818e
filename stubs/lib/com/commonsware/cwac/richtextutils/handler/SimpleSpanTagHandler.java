/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): base of the handlers
 * that take elements by tag name alone. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import com.commonsware.cwac.richtextutils.SpanTagHandler;

import org.xml.sax.Attributes;

/**
 * Takes the elements named in getSupportedTags and writes its spans with the first of them.
 */
public abstract class SimpleSpanTagHandler<T> extends SpanTagHandler<T> {

    public abstract String[] getSupportedTags();

    @Override
    public String findContextForTag(String tag, Attributes attributes) {
        for (String supported : getSupportedTags()) {
            if (supported.equals(tag)) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public String getStartTagForSpan(T span) {
        return "<" + getSupportedTags()[0] + ">";
    }

    @Override
    public String getEndTagForSpan(T span) {
        return "</" + getSupportedTags()[0] + ">";
    }
}
