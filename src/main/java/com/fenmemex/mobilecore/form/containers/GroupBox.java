/*
 * Shows its items under a title using the inflated expander layout, putting child views in the
 * inner content layout rather than the outer one.
 */
package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormItem;

public class GroupBox extends PanelContainer {
    private TextView title;

    protected LinearLayout content;

    public GroupBox(String name) {
        super(name);
    }

    @Override
    public View createView(Context context) {
        linearLayout = (LinearLayout) getLayoutInflater(context).inflate(R.layout.expander, null);
        title = (TextView) linearLayout.findViewById(R.id.title);
        title.setText(display);
        content = (LinearLayout) linearLayout.findViewById(R.id.content);
        for (FormItem formItem : items) {
            content.addView(formItem.createView(context));
        }
        return linearLayout;
    }

    /**
     * Points the base class's view-restoring methods at the inner content layout, where the child
     * views are.
     */
    @Override
    protected LinearLayout getContentLayout() {
        return content;
    }

    @Override
    public void setForeColor(int color) {
        // Colours only the title; title is set in createView, so that must run first.
        title.setTextColor(color);
    }
}
