/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): one rule of the
 * XHTML <-> spans conversion. Written from the app's callers; only what they use.
 */
package com.commonsware.cwac.richtextutils;

import org.xml.sax.Attributes;

/**
 * Reading: findContextForTag tells whether this handler takes an element (a non-null context) and
 * buildSpanForTag makes the span for the element's text. Writing: a span of the class given by
 * getSupportedCharacterStyle is written between getStartTagForSpan and getEndTagForSpan.
 */
public abstract class SpanTagHandler<T> {

    public abstract String findContextForTag(String tag, Attributes attributes);

    public abstract T buildSpanForTag(String tag, Attributes attributes, String context);

    public abstract String getStartTagForSpan(T span);

    public abstract String getEndTagForSpan(T span);

    public abstract Class getSupportedCharacterStyle();
}
