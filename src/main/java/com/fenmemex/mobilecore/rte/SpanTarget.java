/*
 * Receives a Picasso image for one CachedImageSpan shown in one TextView, and notifies the
 * completion callback both on success and on failure. On success it stores the bitmap in the span,
 * then puts a copy of the span in the original's place in the view's text. It also adds a
 * clickable span that opens the image in the enclosing form. Equality and hash code depend only on
 * the span and the view, so duplicate targets collapse in a set.
 */
package com.fenmemex.mobilecore.rte;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.controls.FormBehaviour;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

public class SpanTarget implements Target {

    private RichTextParser.CachedImageSpan imageSpan;
    private TextView textView;
    private CompletionCallback callback;


    public SpanTarget(RichTextParser.CachedImageSpan imageSpan, TextView textView, CompletionCallback callback) {
        this.imageSpan = imageSpan;
        this.textView = textView;
        this.callback = callback;
    }

    /**
     * If the text is not Spannable, it is copied. The copy holds no image span, so updateSpannable
     * leaves it unchanged.
     */
    private Spannable getSpannable() {
        CharSequence text = textView.getText();
        return (text instanceof Spannable) ? (Spannable) text :
                new SpannableString(text);
    }

    private Spannable updateSpannable(Spannable spannable){
        // The copy carries over the loaded drawable, so it draws the bitmap, and the text gets a
        // new span object in place of the one that held the placeholder.
        RichTextParser.CachedImageSpan newSpan = new RichTextParser.CachedImageSpan(imageSpan);
        int spanStart = spannable.getSpanStart(imageSpan);
        int spanEnd = spannable.getSpanEnd(imageSpan);
        // A start of -1 means the span is no longer in the current text, which happens after the
        // text has been replaced.
        if (spanStart >= 0 && spanEnd > 0) {
            // read the flags before the old span is removed
            int spanFlags = spannable.getSpanFlags(imageSpan);
            spannable.removeSpan(imageSpan);
            spannable.setSpan(newSpan, spanStart, spanEnd,
                    spanFlags);
            // Taps on the image open it in the form that contains the widget, if there is one.
            spannable.setSpan(createClickableSpan(), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private ClickableSpan createClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FormFragment formFragment = FormBehaviour.findForm(widget.getContext());
                if(formFragment != null){
                    formFragment.showImage(imageSpan.getUrl());
                }
            }
        };
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // The bitmap is stored in the original span before the copy is made, so the copy inherits
        // it.
        imageSpan.setDrawable(new BitmapDrawable(textView.getResources(), bitmap));
        textView.setText(updateSpannable(getSpannable()));

        // Tells the owner the load finished, and RichTextParser then drops its strong reference.
        callback.onCompleted(this);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // On failure the placeholder stays, and the target is still released.
        callback.onCompleted(this);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public int hashCode() {
        // The arrays list the fields in different orders here and in equals. Both still depend
        // only on the same two fields, so the hash code and equals stay consistent.
        return Arrays.hashCode(new Object[]{textView, imageSpan});
    }

    @Override
    public boolean equals(Object obj) {
        return (obj != null && obj instanceof   SpanTarget ) &&
                Arrays.deepEquals(new Object[]{imageSpan, textView}, new Object[]{((SpanTarget) obj).imageSpan, ((SpanTarget) obj).textView});
    }



    public interface CompletionCallback {
        public void onCompleted(Target target);
    }
}
