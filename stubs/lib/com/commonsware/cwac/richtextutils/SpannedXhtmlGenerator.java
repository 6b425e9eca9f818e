/*
 * Stand-in for the cwac-richtextutils library (not served by any registry): writes styled text
 * as XHTML, using the handlers of a SpanTagRoster. Written from the app's callers.
 */
package com.commonsware.cwac.richtextutils;

import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every span that a handler writes becomes a start tag before its first character and an end tag
 * after its last. Tags always nest: where spans overlap, the inner one is closed and opened again.
 * Line breaks become <br/>, except the one a block element ends with (while the element still ends
 * right after it).
 */
public class SpannedXhtmlGenerator {
    private final SpanTagRoster roster;

    public SpannedXhtmlGenerator(SpanTagRoster roster) {
        this.roster = roster;
    }

    private static final class Tagged {
        final Object span;
        final SpanTagHandler<Object> handler;
        final int start;
        final int end;
        final int order;

        Tagged(Object span, SpanTagHandler<Object> handler, int start, int end, int order) {
            this.span = span;
            this.handler = handler;
            this.start = start;
            this.end = end;
            this.order = order;
        }

        String startTag() {
            String tag = handler.getStartTagForSpan(span);
            return tag == null ? "" : tag;
        }

        String endTag() {
            String tag = handler.getEndTagForSpan(span);
            return tag == null ? "" : tag;
        }
    }

    @SuppressWarnings("unchecked")
    public String toXhtml(Spanned text) {
        int length = text.length();
        List<Tagged> tagged = new ArrayList<>();
        Object[] spans = text.getSpans(0, length, Object.class);
        for (int i = 0; i < spans.length; i++) {
            Object span = spans[i];
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (start < 0 || end <= start || (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                continue;
            }
            SpanTagHandler<?> handler = roster.findHandlerForSpan(span);
            if (handler != null) {
                tagged.add(new Tagged(span, (SpanTagHandler<Object>) handler, start, end, i));
            }
        }
        // outer (longer) spans open first
        Collections.sort(tagged, (a, b) -> a.start != b.start ? Integer.compare(a.start, b.start)
                : a.end != b.end ? Integer.compare(b.end, a.end) : Integer.compare(a.order, b.order));

        StringBuilder out = new StringBuilder();
        List<Tagged> stack = new ArrayList<>();
        int next = 0;
        for (int i = 0; i <= length; i++) {
            closeEnding(out, stack, i);
            if (i == length) {
                break;
            }
            while (next < tagged.size() && tagged.get(next).start == i) {
                Tagged opening = tagged.get(next++);
                out.append(opening.startTag());
                stack.add(opening);
            }
            char c = text.charAt(i);
            switch (c) {
                case '\n':
                    if (!isBlockEnd(text, i) || !closesAfter(stack, i + 1)) {
                        out.append("<br/>");
                    }
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                default:
                    out.append(c);
            }
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            out.append(stack.get(k).endTag());
        }
        return out.toString();
    }

    /**
     * Closes the open spans that end at position; spans opened after them that go on are closed
     * too and opened again.
     */
    private static void closeEnding(StringBuilder out, List<Tagged> stack, int position) {
        int lowest = -1;
        for (int k = 0; k < stack.size(); k++) {
            if (stack.get(k).end <= position) {
                lowest = k;
                break;
            }
        }
        if (lowest < 0) {
            return;
        }
        List<Tagged> reopen = new ArrayList<>();
        for (int k = stack.size() - 1; k >= lowest; k--) {
            Tagged closing = stack.remove(k);
            out.append(closing.endTag());
            if (closing.end > position) {
                reopen.add(0, closing);
            }
        }
        for (Tagged again : reopen) {
            out.append(again.startTag());
            stack.add(again);
        }
    }

    /**
     * True when an open element ends right after this position, so that its end tag stands for
     * the line break.
     */
    private static boolean closesAfter(List<Tagged> stack, int position) {
        for (Tagged open : stack) {
            if (open.end == position) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlockEnd(Spanned text, int position) {
        for (BlockEndSpan span : text.getSpans(position, position + 1, BlockEndSpan.class)) {
            if (text.getSpanStart(span) == position) {
                return true;
            }
        }
        return false;
    }
}
