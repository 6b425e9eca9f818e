package com.fenmemex.mobilecore.rte;

import android.text.style.UnderlineSpan;

import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richedit.SimpleBooleanEffect;

// Underline span with its own boolean effect, registered in RichEditText's list of effects so the
// edit text can detect and toggle it.
public class CustomUnderlineSpan extends UnderlineSpan {

    public static final Effect<Boolean> EFFECT = new CustomUnderlineEffect();

    public static class CustomUnderlineEffect extends SimpleBooleanEffect<CustomUnderlineSpan> {
        public CustomUnderlineEffect() {
            super(CustomUnderlineSpan.class);
        }
    }

    static {
        // Runs once, when the class is first initialized (for example on first access to EFFECT).
        // Until then the effect is not in RichEditText.EFFECTS.
        RichEditText.EFFECTS.add(EFFECT);
    }
}
