/*
 * Stand-in for the cwac-richedit library (not served by any registry): bold or italic, made of
 * StyleSpans of one typeface style. Written from the app's callers (RichEditText.BOLD/ITALIC).
 */
package com.commonsware.cwac.richedit;

import android.text.Editable;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

public class StyleEffect extends Effect<Boolean> {
    private final int style;

    public StyleEffect(int style) {
        this.style = style;
    }

    @Override
    public boolean existsInSelection(RichEditText editor) {
        int[] selection = selection(editor);
        return touches(editor.getText(), spans(editor.getText()), selection[0], selection[1]);
    }

    @Override
    public Boolean valueInSelection(RichEditText editor) {
        int[] selection = selection(editor);
        return isCovered(editor.getText(), spans(editor.getText()), selection[0], selection[1]);
    }

    @Override
    public void applyToSelection(RichEditText editor, Boolean add) {
        int[] selection = selection(editor);
        if (selection[0] == selection[1]) {
            return;
        }
        Editable text = editor.getText();
        if (Boolean.TRUE.equals(add)) {
            apply(text, spans(text), selection[0], selection[1], () -> new StyleSpan(style));
        } else {
            clear(text, spans(text), selection[0], selection[1], () -> new StyleSpan(style));
        }
    }

    private Object[] spans(Editable text) {
        List<Object> result = new ArrayList<>();
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            if (span.getClass() == StyleSpan.class && span.getStyle() == style) {
                result.add(span);
            }
        }
        return result.toArray();
    }
}
