/*
 * Abstract base for a single form field: subclasses build their widget in createView and expose it
 * through getView. This class handles the field's title text and colors, its visibility and
 * enabling, wrapping it into a row, and removing it from its parent. Static flags for barcode and
 * text scanning, single-column layout and minimal label coloring are shared by every item;
 * single-column layout starts enabled.
 */
package com.fenmemex.mobilecore.form;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;

public abstract class FormItem {

    public enum ShowOption {
        SHOW_ALWAYS,
        HIDE,
        HIDE_IN_SIMPLE_MODE,
        NONE
    }

    protected static boolean enableBarCode;
    protected static boolean enableTextScanner;
    private static boolean singleColumnLayout;
    private static boolean minimalLabelsColor;

    protected ShowOption showOption = ShowOption.NONE;
    private FormFragment form;
    protected String type;
    protected String name;
    protected String uuid = null;
    protected String display = "";

    public FormFragment getForm() {
        return form;
    }

    public void setForm(FormFragment form) {
        this.form = form;
    }

    /**
     * Returns the bare field view unless a subclass overrides it; hiding, visibility checks,
     * enabling and detaching all act on this view.
     */
    public View getWrappedView() {
        return getView();
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) { this.name = name; }

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getDisplay() {
        return display;
    }
    /**
     * A null title is logged and ignored, so the previous title, initially empty, is kept.
     */
    public void setDisplay(String display) {
        if (display!=null) {
            this.display = display;
        } else {
            Log.e("FormItem", toString()+" has no display");
        }
    }

    protected LayoutInflater getLayoutInflater(Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public abstract View createView(Context context);

    @Override
    public String toString() {
        return name+"/"+type;
    }

    public void setHide(boolean value) {
        // Uses GONE rather than INVISIBLE, so a hidden field leaves no gap; the wrapped view must
        // not be null.
        getWrappedView().setVisibility(value ? View.GONE : View.VISIBLE);
    }
    public boolean isVisible() {
        // Null-safe; an INVISIBLE view also counts as not visible.
        return getWrappedView()!=null && getWrappedView().getVisibility()==View.VISIBLE;
    }

    public void setBackColor(int color) {
        getView().setBackgroundColor(color);
    }

    public void setForeColor(int color) {
        // Only TextView controls take a text color; any other view, or no view, is just logged.
        View ctrl = getView();
        if (ctrl!=null && ctrl instanceof TextView) {
            ((TextView)ctrl).setTextColor(color);
        } else {
            Log.e("FormItem", toString()+"setForeColor not implemented");
        }
    }

    public void setEnabled(boolean enabled) {
        // The wrapper and the inner view are enabled separately because they can be different
        // views; when they are the same view, it is simply set twice.
        if (getWrappedView()!=null) {
            getWrappedView().setEnabled(enabled);
        }
        if (getView()!=null) {
            getView().setEnabled(enabled);
        }
    }
    public boolean isEnabled() {
        return getView()!=null && getView().isEnabled();
    }

    public View detachView() {
        // The view must currently have a ViewGroup parent, otherwise the cast or removeView fails.
        // It is returned so the caller can add it elsewhere.
        View view = getWrappedView();
        ViewGroup parent = (ViewGroup) view.getParent();
        // remove without the parent's layout animation, then restore it
        LayoutTransition animator = parent.getLayoutTransition();
        parent.setLayoutTransition(null);
        parent.removeView(view);
        parent.setLayoutTransition(animator);
        return view;
    }

    public abstract View getView();


    protected LinearLayout wrapView(View view) {
        LinearLayout wrapper;
        if (isSingleColumnLayout()) {
            // In single-column mode the field takes the full width of the inflated wrapper.
            wrapper = (LinearLayout) getLayoutInflater(view.getContext()).inflate(R.layout.field_wrapper_single_column, null);
            wrapper.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            wrapper = (LinearLayout) getLayoutInflater(view.getContext()).inflate(R.layout.field_wrapper, null);
            // In two-column mode, zero width with weight 17 lets the field share the wrapper row
            // with any weighted siblings that layout holds.
            wrapper.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 17));
        }
        return wrapper;
    }

    public static void setSingleColumnLayout(boolean newValue) {
        singleColumnLayout = newValue;
    }

    public static void setEnableBarCode(boolean value) {
        enableBarCode = value;
    }

    public static void setEnableTextScanner(boolean value) {
        enableTextScanner = value;
    }

    protected boolean isSingleColumnLayout() {
        return singleColumnLayout;
    }

    static {
        singleColumnLayout = true;
    }

    public static void setMinimalLabelsColor(boolean minimalLabelsColor){
        FormItem.minimalLabelsColor = minimalLabelsColor;
    }

    public static boolean isMinimalLabelsColor(){
        return minimalLabelsColor;
    }

    protected void updateTitleText(TextView title, boolean required, boolean empty, boolean colon) {
        // A required field gets a leading star when it is empty, or always in minimal mode. For
        // example, a required, filled field with minimal mode off shows Name: in the
        // filled-required color, while minimal mode on shows *Name: even though the field is
        // filled.
        boolean showRequiredStar = required && (empty || isMinimalLabelsColor());
        title.setText(((showRequiredStar?"*":"")+ display + (colon ? ":" : "")));
        int titleColor = getTitleColor(title.getContext(), required, empty);

        // in minimal mode only the leading star is colored
        if(required && isMinimalLabelsColor()){
            int red = title.getContext().getResources().getColor(R.color.empty_required_label);
            Spannable spanText = new SpannableString(title.getText());
            // Guards setSpan's 0..1 range; when the star is present, the text is never empty.
            if (spanText.length()>0) {
                spanText.setSpan(new ForegroundColorSpan(red), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(spanText);
            }
        } else {
            title.setTextColor(titleColor);
        }
    }

    /**
     * Picks one of three colors: empty required, filled required, or not required; emptiness is
     * ignored for fields that are not required.
     */
    protected int getTitleColor(Context context, boolean required, boolean empty){
        return required
                ? (empty ? context.getResources().getColor(R.color.empty_required_label) : context.getResources().getColor(R.color.filled_required_label))
                : context.getResources().getColor(R.color.not_required_label);
    }

    /**
     * Does nothing here; subclasses that render a colon can override it.
     */
    public void setDisplayColon(boolean value){}

    public void setShowOption(ShowOption showOption) {
        this.showOption = showOption;
    }

    public ShowOption getShowOption() {
        return showOption;
    }

    public boolean showInSimpleMode(){
        // Only SHOW_ALWAYS returns true, so an item left at the NONE default returns false.
        return showOption == ShowOption.SHOW_ALWAYS;
    }

    public static boolean showScanButton() {
        // True when either the barcode or the text scanner is enabled globally.
        return enableBarCode || enableTextScanner;
    }
}
