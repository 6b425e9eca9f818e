/*
 * Represents a search result item whose name and description arrive with Lucene highlight markers.
 * The markers are stripped, and the enclosed text is given a yellow background span. getName
 * returns the plain text with the markers removed.
 */
package com.fenmemex.sbmmobile.search;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import com.fenmemex.mobilecore.homescreen.ItemElement;

import java.util.ArrayList;

public class SearchElement extends ItemElement {
    public SearchElement(String name, int entityID) {
        super(name, entityID);
    }


    @Override
    public CharSequence getNameAsCharSequence() {
        return highlightLucene(name);
    }

    @Override
    public CharSequence getDescriptionAsCharSequence() {
        return highlightLucene(description);
    }

    protected Spannable highlightLucene(String text){
        String lucInit = "{{luceneHighlightStart}}";
        String lucEnd = "{{luceneHighlightEnd}}";
        ArrayList<Range> ranges = new ArrayList<>();
        // Each pass removes the first start marker and then the next end marker after it, and
        // records the span between them in the stripped text. For example,
        // "a{{luceneHighlightStart}}bc{{luceneHighlightEnd}}d" becomes "abcd" with range 1..3
        // covering "bc".
        while (text.contains(lucInit) && text.contains(lucEnd)) {
            int startPos = text.indexOf(lucInit);
            text = text.substring(0, startPos) + text.substring(startPos + lucInit.length());
            int endPos = text.indexOf(lucEnd, startPos);
            text = text.substring(0, endPos) + text.substring(endPos + lucEnd.length());
            ranges.add(new Range(startPos, endPos));
        }

        Spannable spannable = new SpannableString(text);

        for(Range r:ranges){
            // A range reaching past the final text length is skipped instead of being passed to
            // setSpan.
            if(r.start < spannable.length() && r.end <= spannable.length()) {
                spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), r.start, r.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


        return spannable;
    }

    private class Range {
        int start;
        int end;

        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

    }

    @Override
    public String getName() {
        // Returns the text with the highlight tokens removed, because only the spans carry the
        // highlighting.
        return getNameAsCharSequence().toString();
    }
}
