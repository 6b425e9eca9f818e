/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): background colours
 * (<span style="background-color: #rrggbb">) as BackgroundColorSpans. Written from the app's
 * callers.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.graphics.Color;
import android.text.style.BackgroundColorSpan;

import com.commonsware.cwac.richtextutils.SpanTagHandler;

import org.xml.sax.Attributes;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The context is the colour text, which buildSpanForTag reads with Color.parseColor.
 */
public class BackgroundColorSpanTagHandler extends SpanTagHandler<BackgroundColorSpan> {
    private static final Pattern BACKGROUND = Pattern.compile("background-color:\\s*(#[0-9a-fA-F]{6})");

    @Override
    public String findContextForTag(String tag, Attributes attributes) {
        if ("span".equals(tag)) {
            String style = attributes.getValue("style");
            if (style != null) {
                Matcher matcher = BACKGROUND.matcher(style);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }

    @Override
    public BackgroundColorSpan buildSpanForTag(String tag, Attributes attributes, String context) {
        return new BackgroundColorSpan(Color.parseColor(context));
    }

    @Override
    public String getStartTagForSpan(BackgroundColorSpan span) {
        return String.format(Locale.ROOT, "<span style=\"background-color: #%06x\">", span.getBackgroundColor() & 0xFFFFFF);
    }

    @Override
    public String getEndTagForSpan(BackgroundColorSpan span) {
        return "</span>";
    }

    @Override
    public Class getSupportedCharacterStyle() {
        return BackgroundColorSpan.class;
    }
}
