/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): links (<a href>) as
 * URLSpans. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.text.TextUtils;
import android.text.style.URLSpan;

import com.commonsware.cwac.richtextutils.SpanTagHandler;

import org.xml.sax.Attributes;

public class URLSpanTagHandler extends SpanTagHandler<URLSpan> {

    @Override
    public String findContextForTag(String tag, Attributes attributes) {
        return "a".equals(tag) ? tag : null;
    }

    @Override
    public URLSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new URLSpan(attributes.getValue("href"));
    }

    @Override
    public String getStartTagForSpan(URLSpan span) {
        String url = span.getURL();
        return "<a href=\"" + (url == null ? "" : TextUtils.htmlEncode(url)) + "\">";
    }

    @Override
    public String getEndTagForSpan(URLSpan span) {
        return "</a>";
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return URLSpan.class;
    }
}
