/*
 * Form button built as an AppCompatButton whose clicks go to ClickableControl.onClick, so each tap
 * passes the click throttle before the behaviour and action series run. The display text is also
 * the value: setValue forwards to setDisplay, which updates the button only after createView has
 * built it.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button on form.
 * It contains onClick actions
 *
 */
public class ButtonControl extends ClickableControl {

    private Button button;

    public ButtonControl(String name, String type) {
        super(name, type);
    }

    @Override
    public View createView(Context context) {
        button = new AppCompatButton(context);
        button.setText(display);
        button.setOnClickListener(this);
        button.setPadding(15,5,15,5);
        return button;
    }

    @Override
    public View getView() {
        return button;
    }

    @Override
    public void setBackColor(int color) {
        // Multiplies the colour into the existing background drawable; createView must have run
        // first, because button is null before then.
        Drawable background = this.button.getBackground();
        background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        button.setBackground(background);
    }

    @Override
    public void setDisplay(String display) {
        super.setDisplay(display);
        if(this.button != null)
            this.button.setText(display);
    }

    public void performClick() {
        if (button!= null)
            button.performClick();
    }

    @Override
    public void setValue(String value) {
        setDisplay(value);
    }

}
