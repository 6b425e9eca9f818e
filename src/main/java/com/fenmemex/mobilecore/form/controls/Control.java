package com.fenmemex.mobilecore.form.controls;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormItem;

/**
 * Common parent for all controls of the form
 * Base class for all controls
 *
 */
public abstract class Control extends FormItem {

    //
    // Settings
    //
    boolean required=false;
    boolean colon = true;

    //
    // Entities
    //
    private LinearLayout wrapper;

    public Control(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Keeps the wrapper so updateTitle and getWrappedView can reach it after wrapping.
     */
    @Override
    protected LinearLayout wrapView(View view) {
        wrapper = super.wrapView(view);
        updateTitle();
        return wrapper;
    }

    /**
     * Does nothing before wrapView. When display is "" the title text is left unchanged.
     */
    public void updateTitle() {
        if (wrapper != null) {
            TextView title = wrapper.findViewById(R.id.title);
            if (!"".equals(display))
                updateTitleText(title, required, isEmpty(), colon);
        }
    }

    @Override
    public View getWrappedView() {
        if (wrapper != null) {
            return wrapper;
        }
        return super.getWrappedView();
    }

    /**
     * In general control value is text that is displayed.
     * Here it may be overridden in subclasses.
     * @return control value
     */
    public String getValue() {
        // Default value is the text of a TextView view, otherwise "".
        if (getView() != null) {
            if (getView() instanceof TextView) {
                return ((TextView) getView()).getText().toString();
            }
        }
        return "";
    }

    /**
     * Sets the control value.
     * In general text is shown as a new control value.
     * Here it may be overridden in subclasses.
     * @param display value to set
     */
    public void setValue(String display){ }

    //
    // Options
    //
    public void setRequired(boolean required){
        this.required = required;
        updateTitle();
    }

    /**
     * Only stored; it shows on the next updateTitle.
     */
    @Override
    public void setDisplayColon(boolean colon) {
        this.colon = colon;
    }

    @Override
    public void setDisplay(String display){
        super.setDisplay(display);
        updateTitle();
    }

    public boolean isRequired(){
        return required;
    }

    /**
     * Relies on getValue, so subclasses that change getValue also change emptiness.
     */
    public boolean isEmpty(){
        return getValue().equals("");
    }

    /**
     * With ShowOption.NONE the control shows in simple mode only when it is required.
     */
    @Override
    public boolean showInSimpleMode() {
        if (showOption == ShowOption.NONE) {
            return isRequired();
        } else {
            return super.showInSimpleMode();
        }
    }

}
