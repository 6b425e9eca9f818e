/*
 * Stand-in for the OCR engine's result iterator (see TessBaseAPI.java in this folder): walks the
 * recognised blocks of the last recognition. Only the members the app calls.
 */
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.util.List;

public class ResultIterator {

    static final class Block {
        final int number;
        final Rect rect;
        String text = "";
        float confidence;

        Block(int number, Rect rect) {
            this.number = number;
            this.rect = rect;
        }
    }

    private final List<Block> blocks;
    private int index;

    ResultIterator(List<Block> blocks) {
        this.blocks = blocks;
    }

    /** Text of the current element, or null when there is none. */
    public String getUTF8Text(int level) {
        return index < blocks.size() ? blocks.get(index).text : null;
    }

    /** Confidence of the current element, 0..100. */
    public float confidence(int level) {
        return index < blocks.size() ? blocks.get(index).confidence : 0f;
    }

    public Rect getBoundingRect(int level) {
        return index < blocks.size() ? new Rect(blocks.get(index).rect) : new Rect();
    }

    /** Moves to the next element; false when there is none. */
    public boolean next(int level) {
        if (index + 1 < blocks.size()) {
            index++;
            return true;
        }
        return false;
    }
}
