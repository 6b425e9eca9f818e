/*
 * Stand-in for the cwac-richedit library (not served by any registry): bold or italic, made of
 * StyleSpans of one typeface style. Written from the app's callers (RichEditText.BOLD/ITALIC).
 */
package com.commonsware.cwac.richedit;

import android.text.style.StyleSpan;

public class StyleEffect extends SimpleBooleanEffect<StyleSpan> {
    private final int style;

    public StyleEffect(int style) {
        super(StyleSpan.class);
        this.style = style;
    }

    @Override
    protected boolean counts(StyleSpan span) {
        return span.getStyle() == style;
    }

    @Override
    protected Object newSpan() {
        return new StyleSpan(style);
    }
}
