/*
 * Stands in for a form item whose type is not handled, showing its toString text on a red
 * background so it stands out. getView returns null until createView has run.
 */
package com.fenmemex.mobilecore.form;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class UnknownFormItem extends FormItem {
    private TextView text;

    public UnknownFormItem(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public View createView(Context context) {
        text = new TextView(context);
        text.setText(toString());
        text.setBackgroundColor(Color.RED);
        return text;
    }

    @Override
    public View getView() {
        return text;
    }
}
