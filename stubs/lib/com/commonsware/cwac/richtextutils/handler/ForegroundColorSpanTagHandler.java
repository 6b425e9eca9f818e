/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): text colours
 * (<font color="#rrggbb">) as ForegroundColorSpans. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import com.commonsware.cwac.richtextutils.SpanTagHandler;

import org.xml.sax.Attributes;

import java.util.Locale;

/**
 * The context is the colour text, which buildSpanForTag reads with Color.parseColor.
 */
public class ForegroundColorSpanTagHandler extends SpanTagHandler<ForegroundColorSpan> {

    @Override
    public String findContextForTag(String tag, Attributes attributes) {
        return "font".equalsIgnoreCase(tag) ? attributes.getValue("color") : null;
    }

    @Override
    public ForegroundColorSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new ForegroundColorSpan(Color.parseColor(context));
    }

    @Override
    public String getStartTagForSpan(ForegroundColorSpan span) {
        return String.format(Locale.ROOT, "<font color=\"#%06x\">", span.getForegroundColor() & 0xFFFFFF);
    }

    @Override
    public String getEndTagForSpan(ForegroundColorSpan span) {
        return "</font>";
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return ForegroundColorSpan.class;
    }
}
