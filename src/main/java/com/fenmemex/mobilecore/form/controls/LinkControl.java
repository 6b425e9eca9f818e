/*
 * Clickable link drawn as blue, underlined text whose taps go through ClickableControl.onClick.
 * The value changes only the shown text; before createView, setValue has no effect because text is
 * still null.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable link on form.
 * It contains onClick actions
 *
 */
public class LinkControl extends ClickableControl {

    private TextView text;

    public LinkControl(String name, String type) {
        super(name, type);
    }

	@Override
	public View createView(Context context) {
		text = new TextView(context);
        // The link wraps its width but fills the parent's height, and is centred within the
        // LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        text.setLayoutParams(layoutParams);
		text.setTextColor(Color.BLUE);
        setSpannableString(display);
		text.setClickable(true);
		text.setOnClickListener(this);
		return text;
	}


	private void setSpannableString(String label) {
		if (text != null) {
			// A non-empty label gets an UnderlineSpan over the whole string; a null or empty label
			// clears the text instead.
			if (label != null && !label.equals("")) {
				SpannableString content = new SpannableString(label);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				text.setText(content);
			} else {
                text.setText("");
			}
		}
	}

	@Override
	public View getView() {
		return text;
	}

	@Override
	public void setValue(String value) {
		setSpannableString(value);
	}

}
