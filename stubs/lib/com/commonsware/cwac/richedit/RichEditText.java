/*
 * Stand-in for the cwac-richedit library (not served by any registry): an EditText that knows a
 * list of effects (bold, italic, and any the app adds), tells whether the selection has one,
 * toggles one on the selection, and reports the effects under the selection when it moves.
 * Written from the app's callers; only what they use.
 */
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends AppCompatEditText {
    public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
    public static final List<Effect<?>> EFFECTS = new ArrayList<>();

    static {
        EFFECTS.add(BOLD);
        EFFECTS.add(ITALIC);
    }

    private OnSelectionChangedListener selectionListener;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean hasEffect(Effect<?> effect) {
        return effect.existsInSelection(this);
    }

    /**
     * Removes the effect when the whole selection has it, else puts it on the whole selection.
     */
    public void toggleEffect(Effect<Boolean> effect) {
        effect.applyToSelection(this, !effect.valueInSelection(this));
        notifySelectionChanged(getSelectionStart(), getSelectionEnd());
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        notifySelectionChanged(selStart, selEnd);
    }

    private void notifySelectionChanged(int selStart, int selEnd) {
        // also called while the super constructor runs, before the listener can be set
        if (selectionListener == null || getText() == null) {
            return;
        }
        List<Effect<?>> present = new ArrayList<>();
        for (Effect<?> effect : EFFECTS) {
            if (effect.existsInSelection(this)) {
                present.add(effect);
            }
        }
        selectionListener.onSelectionChanged(selStart, selEnd, present);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int start, int end, List<Effect<?>> effects);
    }
}
