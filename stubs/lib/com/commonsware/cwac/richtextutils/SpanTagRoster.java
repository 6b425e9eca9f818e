/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): the ordered set of
 * span tag handlers shared by the reader (SpannableStringGenerator) and the writer
 * (SpannedXhtmlGenerator). Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpanTagRoster {
    private final List<SpanTagHandler<?>> handlers = new ArrayList<>();

    /**
     * Handlers are asked in the order they were registered; the first that takes an element (or,
     * when writing, the first whose span class is exactly the span's class) wins.
     */
    public void registerSpanTagHandler(SpanTagHandler<?> handler) {
        handlers.add(handler);
    }

    List<SpanTagHandler<?>> getHandlers() {
        return Collections.unmodifiableList(handlers);
    }

    /**
     * The handler that writes this span: exact class first, then a handler of a superclass.
     */
    SpanTagHandler<?> findHandlerForSpan(Object span) {
        for (SpanTagHandler<?> handler : handlers) {
            if (handler.getSupportedCharacterStyle() == span.getClass()) {
                return handler;
            }
        }
        for (SpanTagHandler<?> handler : handlers) {
            Class<?> clazz = handler.getSupportedCharacterStyle();
            if (clazz != null && clazz.isInstance(span)) {
                return handler;
            }
        }
        return null;
    }
}
