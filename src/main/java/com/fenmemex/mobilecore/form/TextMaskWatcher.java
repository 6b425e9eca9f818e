/*
 * Formats and checks TextView text against a mask, working both as an input filter and as a text
 * watcher. In the mask, 9 takes a digit, a takes a letter and * takes a letter or digit. A ? marks
 * where the optional part begins and consumes no character, and any other character is a literal
 * that is inserted automatically. beforeTextChanged records the range just inserted,
 * afterTextChanged filters that range and then trims or refilters the text after it, and
 * isSelfChange keeps its own edits from being filtered twice.
 */
package com.fenmemex.mobilecore.form;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class TextMaskWatcher implements InputFilter, TextWatcher {
    private String mask;
    /**
     * start and end bound the text just inserted; beforeTextChanged or init sets them, and
     * afterTextChanged and handleTail read them.
     */
    private int start = 0;
    private int end = 0;
    /**
     * Longest valid text: the mask length without the ? markers, so 999?99 gives 5.
     */
    private int expectedLength = 0;
    /**
     * Set while afterTextChanged replaces text, so the nested change callback only handles the
     * tail.
     */
    private boolean isSelfChange = false;

    public TextMaskWatcher(String mask) {
        this.mask = mask;
        expectedLength = mask.length() - countQuestionMarks(mask.length());
    }

    public static TextMaskWatcher init(String mask, TextView editText, View.OnFocusChangeListener onFocusChangeListener) {
        editText.setHint(mask);
        TextMaskWatcher maskWatcher = new TextMaskWatcher(mask);
        editText.addTextChangedListener(maskWatcher);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        // A mask made only of 9, spaces, dashes and parentheses gets the phone keyboard.
        if (mask.contains("9") && mask.replace("9", "").replace(" ", "").
                replace("-", "").replace("(", "").replace(")", "").isEmpty()) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        // Existing text is formatted once by treating all of it as just inserted.
        if (editText.getEditableText() != null) {
            maskWatcher.start = 0;
            maskWatcher.end = editText.getText().length();
            maskWatcher.afterTextChanged(editText.getEditableText());
        }
        return maskWatcher;
    }

    /**
     * Counts the ? markers in the mask before maxPos, clamped to the mask length; this maps a text
     * position to a mask position.
     */
    private int countQuestionMarks(int maxPos) {
        if (maxPos > mask.length()) {
            maxPos = mask.length();
        }
        String substring = mask.substring(0, maxPos);
        return substring.length() - substring.replace("?", "").length();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return filter(source, start, end, dstart);
    }

    public CharSequence filter(CharSequence source, int start, int end) {
        return filter(source, start, end, start);
    }

    /**
     * Walks source and mask together, starting at the mask position that matches dstart. A fitting
     * character is kept and both advance. A literal is inserted and the same source character is
     * retried on the next mask character. A ? is skipped and the source character retried. A
     * character that does not fit is dropped while the mask position stays. Anything past the mask
     * end is dropped.
     */
    private CharSequence filter(CharSequence source, int start, int end, int dstart) {
        if (start >= end) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            int maskIdx = dstart + countQuestionMarks(dstart);
            // Example: mask 999-99 with input 12345 keeps 123, inserts the dash, retries 4 against
            // the next 9, and gives 123-45.
            for (int i = start; i < end && maskIdx < mask.length(); ++i, ++maskIdx) {
                char maskChar = mask.charAt(maskIdx);
                char sourceChar = source.charAt(i);
                char expectedChar = getExpectedSymbol(maskChar, sourceChar);
                if (expectedChar != 0) {  // 0 means sourceChar does not fit maskChar
                    sb.append(expectedChar);
                    if (sourceChar == expectedChar) {
                        continue; // do not compare maskChar and sourceChar
                    }
                } else if (maskChar == '?') {
                    // skip the question sign and do not go to next char in source
                } else {
                    --maskIdx; // sourceChar is illegal: stay on the same mask char and skip the source char
                    continue;
                }
                --i; // "repeat" the same symbol next time to allow check the user pasted
            }
            String filtered = sb.toString();
            // Null means the input is accepted as it is; isValid and afterTextChanged rely on
            // this.
            if (filtered.equals(source.subSequence(start, end).toString())) {
                return null; // accept Original Source
            } else {
                return filtered;
            }
        }
    }

    private char getExpectedSymbol(char maskChar, char sourceChar) {
        switch (maskChar){
            case '*': // mask -user input- symbols
                return Character.isLetterOrDigit(sourceChar) ? sourceChar : 0;
            case '9': // Specifies any symbol as a number
                return Character.isDigit(sourceChar) ? sourceChar : 0;
            case 'a': // Specifies any symbol as a letter
                return Character.isLetter(sourceChar) ? sourceChar : 0;
            case '?': // pass sourceChar only if we have a match with other elements of mask
                return 0; // position requires post-processing
            default: // literal mask symbol is always inserted
                return maskChar;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.start = start;
        end = start + after;
        Log.d("onTextChanged", "from: " + s);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d("onTextChanged", "  to: " + s);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s == null) return;
        if (!isSelfChange) { // change by user
            // Only the inserted range is filtered. If it changed, it is replaced, and the nested
            // callback that replace triggers finds isSelfChange set and only fixes the tail.
            CharSequence filtered = filter(s, start, this.end);
            if (filtered != null) {
                isSelfChange = true;
                s.replace(start, this.end, filtered);
                isSelfChange = false;
            } else {
                handleTail(s);
            }
        } else if (this.end < s.length()) {
            handleTail(s);
        }
    }

    /**
     * Keeps the text within expectedLength by deleting characters just after the insertion; e.g.
     * expectedLength 6, length 8 and end 3 delete positions 3 and 4. Otherwise the text after the
     * insertion is refiltered, since inserted literals may have shifted it against the mask.
     */
    private void handleTail(Editable s) {
        int start = this.end;
        if (s.length() > expectedLength) {
            int redundantPos = Math.min(s.length() - expectedLength + start, s.length());
            s.delete(start, redundantPos);
        } else {
            CharSequence tailFiltered = filter(s, this.end, s.length());
            if (tailFiltered != null) {
                s.replace(this.end, s.length(), tailFiltered);
            }
        }
    }

    public boolean isValid(CharSequence s) {
        // Everything before the first ? is required, so 999?99 accepts lengths 3 to 5, and a mask
        // without ? needs exactly expectedLength characters.
        int minLen = mask.indexOf('?');
        if (minLen == -1) {
            minLen = expectedLength;
        }
        return s.length() >= minLen && s.length() <= expectedLength &&
                filter(s, 0, s.length()) == null;
    }

    public void clearIfInvalid(TextView editText) {
        if (!isValid(editText.getText())) {
            editText.setText("");
        }
    }

}
