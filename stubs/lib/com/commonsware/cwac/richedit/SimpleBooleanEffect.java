/*
 * Stand-in for the cwac-richedit library (not served by any registry): an on/off effect made of
 * spans of one class with a no-argument constructor (e.g. an underline span). Written from the
 * app's callers.
 */
package com.commonsware.cwac.richedit;

import android.text.Editable;

public class SimpleBooleanEffect<T> extends Effect<Boolean> {
    private final Class<T> clazz;

    public SimpleBooleanEffect(Class<T> clazz) {
        this.clazz = clazz;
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
            apply(text, spans(text), selection[0], selection[1], this::newSpan);
        } else {
            clear(text, spans(text), selection[0], selection[1], this::newSpan);
        }
    }

    /**
     * Only spans of exactly this class count, not subclasses with a meaning of their own.
     */
    private Object[] spans(Editable text) {
        java.util.List<Object> result = new java.util.ArrayList<>();
        for (T span : text.getSpans(0, text.length(), clazz)) {
            if (span.getClass() == clazz && counts(span)) {
                result.add(span);
            }
        }
        return result.toArray();
    }

    /** Whether a span of exactly this class belongs to this effect (all do, unless narrowed). */
    protected boolean counts(T span) {
        return true;
    }

    protected Object newSpan() {
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }
}
