/*
 * Binds formatting toggle buttons to a RichEditText. A click toggles its effect over a non-empty
 * selection; with only a caret, the effect is queued and applied to the next inserted text.
 * Selection changes repaint every button from the effects list the edit text reports. The three
 * text-watcher callbacks share state: beforeTextChanged drops queued toggles on edits that don't
 * grow the text, onTextChanged records the inserted count and whether the edit was a pure
 * deletion, and afterTextChanged acts on both.
 */
package com.fenmemex.mobilecore.rte;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.view.View;

import androidx.core.util.Pair;

import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.fenmemex.mobilecore.R;

import java.util.ArrayList;
import java.util.List;

public class RichTextController implements RichEditText.OnSelectionChangedListener, TextWatcher, View.OnClickListener {
    private static final int activeButtonBackgroundId = R.drawable.rte_active_button;
    private static final int inactiveButtonBackgroundId = R.drawable.rte_inactive_button;

    private RichEditText editText;
    /**
     * Each button is paired with the effect it toggles; findEffect scans this list by View
     * equality, so a view registered twice resolves to its first pair.
     */
    private List<Pair<View, Effect<Boolean>>> buttons = new ArrayList<>();
    /**
     * Effects queued while the selection is empty, applied together to the first insertion made at
     * togglePosition.
     */
    private List<Effect<Boolean>> effectsToToggle = new ArrayList<>();
    private int togglePosition;
    private boolean isWaitingToToggle = false;
    /**
     * Written by onTextChanged for afterTextChanged: size is the number of characters just
     * inserted, for example 1 for a typed letter or 0 for a deletion.
     */
    boolean isErase = false;
    int size = 0;

    public RichTextController(RichEditText editText) {
        super();
        this.editText = editText;
        this.editText.addTextChangedListener(this);
        this.editText.setOnSelectionChangedListener(this);
    }

    public RichTextController addButton(View button, Effect<Boolean> effect) {
        buttons.add(new Pair<>(button, effect));
        button.setOnClickListener(this);
        return this;
    }

    @Override
    public void onClick(View button) {
        Effect<Boolean> effect = findEffect(button);
        // Read before any toggle, so the button is painted as it will look afterwards: active if
        // the effect was absent.
        boolean isEffectNotPresent = !editText.hasEffect(effect);
        setButtonState(button, isEffectNotPresent);

        int start = editText.getSelectionStart();
        int selectionSize = editText.getSelectionEnd() - start;

        // With an empty selection there is nothing to style yet.
        if (selectionSize == 0) {
            // Register the effect to be toggled at this position once text is typed
            // (see afterTextChanged); clicking again before that cancels it.
            if (! effectsToToggle.contains(effect)) {
                isWaitingToToggle = true;
                effectsToToggle.add(effect);
                // The caret position where queued effects must start; afterTextChanged checks the
                // insertion began here.
                togglePosition = start;
            }
            else {
                effectsToToggle.remove(effect);
                // Reverts the background to its state before this click, undoing the optimistic
                // repaint above.
                setButtonState(button, !isEffectNotPresent);
            }
        }
        else
            editText.toggleEffect(effect);
    }

    @Override
    public void onSelectionChanged(int start, int end, List<Effect<?>> effects) {
        for (Pair<View, Effect<Boolean>> button : buttons) {
            setButtonState(button.first, effects.contains(button.second));
        }
    }

    // A change that does not add text cancels any pending toggles.
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // For example, deleting one character (count 1, after 0) or replacing one with one (1, 1)
        // both cancel.
        if (count >= after) {
            isWaitingToToggle = false;
            effectsToToggle.clear();
        }
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        isErase = (count == 0) && (before > 0);
        size = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isWaitingToToggle) {
            isWaitingToToggle = false;

            // The caret ends up after the inserted text, so subtracting size gives where the
            // insertion began; a queue made at 5 followed by one typed letter leaves the caret at
            // 6, and 6 - 1 = 5 passes.
            if (togglePosition == editText.getSelectionStart() - size) {
                // Selects just the inserted characters so toggleEffect styles exactly them.
                editText.setSelection(editText.getSelectionStart() - size, editText.getSelectionEnd());
                for (Effect<Boolean> effect : effectsToToggle) {
                    editText.toggleEffect(effect);
                }
                // Moves the start forward by size again, collapsing the selection back to the
                // caret.
                editText.setSelection(editText.getSelectionStart() + size, editText.getSelectionEnd());
            }
            // Cleared even when the position check fails, so stale toggles do not carry over to a
            // later insertion.
            effectsToToggle.clear();
        }

        if (isErase) {
            isErase = false;

            // Look for the character styles at the cursor.
            CharacterStyle[] spans = s.getSpans(editText.getSelectionStart(), editText.getSelectionEnd(), CharacterStyle.class);

            // Remove spans that the deletion left empty.
            for (CharacterStyle span : spans) {
                if (s.getSpanStart(span) == s.getSpanEnd(span))
                    s.removeSpan(span);
            }
        }
    }

    private void setButtonState(View button, boolean activeState) {
        button.setBackgroundResource(activeState ? activeButtonBackgroundId : inactiveButtonBackgroundId);
    }

    public static int getActiveButtonBackgroundId() {
        return activeButtonBackgroundId;
    }

    public static int getInactiveButtonBackgroundId() {
        return inactiveButtonBackgroundId;
    }

    /**
     * Returns null for a view not in buttons; addButton sets this listener only on views it
     * registers.
     */
    private Effect<Boolean> findEffect(View button) {
        for (Pair<View, Effect<Boolean>> thisButton : buttons) {
            if (thisButton.first.equals(button))
                return thisButton.second;
        }
        return null;
    }

    /**
     * Reading CustomUnderlineSpan.EFFECT initializes that class, whose static block adds the
     * effect to RichEditText's effect list.
     */
    public static RichTextController standardInstance(RichEditText richEditText, View ownerView) {
        return new RichTextController(richEditText)
                .addButton(ownerView.findViewById(com.fenmemex.mobilecore.R.id.format_bold), RichEditText.BOLD)
                .addButton(ownerView.findViewById(com.fenmemex.mobilecore.R.id.format_italic), RichEditText.ITALIC)
                .addButton(ownerView.findViewById(com.fenmemex.mobilecore.R.id.format_underline), CustomUnderlineSpan.EFFECT);
    }
}
