/*
 * Stand-in for the cwac-richedit library (not served by any registry): a text effect that the
 * RichEditText stand-in can detect in, and apply to, its current selection. Written from the
 * app's callers; only what they use.
 */
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;

/**
 * One kind of styling span. existsInSelection and valueInSelection look at the selection (or, for
 * a bare cursor, at the character before it); applyToSelection styles or unstyles the selection.
 */
public abstract class Effect<T> {

    public abstract boolean existsInSelection(RichEditText editor);

    public abstract T valueInSelection(RichEditText editor);

    public abstract void applyToSelection(RichEditText editor, T value);

    /**
     * Selection bounds in ascending order.
     */
    static int[] selection(RichEditText editor) {
        int start = Math.max(0, editor.getSelectionStart());
        int end = Math.max(0, editor.getSelectionEnd());
        return start <= end ? new int[]{start, end} : new int[]{end, start};
    }

    /**
     * True when some span of the effect covers [start, end); for an empty range, when a span
     * covers the character before the cursor.
     */
    static boolean isCovered(Spanned text, Object[] spans, int start, int end) {
        if (start == end) {
            for (Object span : spans) {
                if (text.getSpanStart(span) < start && text.getSpanEnd(span) >= start) {
                    return true;
                }
            }
            return false;
        }
        for (int i = start; i < end; i++) {
            boolean covered = false;
            for (Object span : spans) {
                if (text.getSpanStart(span) <= i && text.getSpanEnd(span) > i) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    static boolean touches(Spanned text, Object[] spans, int start, int end) {
        for (Object span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (start == end ? spanStart < start && spanEnd >= start : spanStart < end && spanEnd > start) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the effect from [start, end): spans reaching outside the range keep their outer
     * parts (made by newSpan).
     */
    static void clear(Spannable text, Object[] spans, int start, int end, SpanFactory newSpan) {
        for (Object span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(newSpan.create(), spanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            if (spanEnd > end) {
                text.setSpan(newSpan.create(), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Puts the effect on [start, end), merged with the spans of the effect that overlap or touch
     * the range into one span.
     */
    static void apply(Spannable text, Object[] spans, int start, int end, SpanFactory newSpan) {
        int from = start;
        int to = end;
        for (Object span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd < start || spanStart > end) {
                continue;
            }
            from = Math.min(from, spanStart);
            to = Math.max(to, spanEnd);
            text.removeSpan(span);
        }
        text.setSpan(newSpan.create(), from, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    interface SpanFactory {
        Object create();
    }
}
