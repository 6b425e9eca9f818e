package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

/**
 * A container that can be collapsed and expanded.<br>
 * By default it's expanded.<br>
 *
 */
public class PanelContainer extends Container {

    /**
     * The flag whether the container is collapsed or not.<br>
     * You can use {@link #isExpanded()},  {@link #expand()}  and {@link #collapse()}
     * methods to read and change this value.
     */
    protected boolean collapsed = false;

    public ActionSeries onExpandActions = new ActionSeries();

    public ActionSeries onCollapseActions = new ActionSeries();

    public PanelContainer(String name) {
        super(name);
    }

    @Override
    public View createView(Context context) {
        // collapse() and expand() toggle this stored layout, so it must be assigned here.
        linearLayout = (LinearLayout) super.createView(context);
        linearLayout.setBackgroundResource(R.drawable.bg);

        return linearLayout;
    }

    /**
     * Collapses the container.
     */
    public void collapse() {
        // The guard makes repeated calls no-ops, so collapse actions fire only on a real state
        // change. The flag is set before they run, so isExpanded() already reports the new state.
        if (!collapsed) {
            linearLayout.setVisibility(View.GONE);
            collapsed = true;
            onCollapseActions.perform();
        }
    }

    /**
     * Expands the container.
     */
    public void expand() {
        // Mirrors collapse(): expand actions fire only when the panel was collapsed.
        if (collapsed) {
            linearLayout.setVisibility(View.VISIBLE);
            collapsed = false;
            onExpandActions.perform();
        }
    }

    /**
     * @return true in case the container is expanded.
     */
    public boolean isExpanded() {
        return !collapsed;
    }

    /**
     * Sets background color to the wrapped view of the item if this container contains only one of it.
     * Otherwise fallbacks to default behavior.
     *
     * @param color
     */
    @Override
    public void setBackColor(int color) {
        // With exactly one item, only that item's wrapped view is colored. If that view is null,
        // nothing is colored and the default is not used.
        if (items != null && items.size() == 1) {
            FormItem item = items.get(0);
            View wrappedView = item.getWrappedView();
            if (wrappedView != null)
                wrappedView.setBackgroundColor(color);
        } else
            super.setBackColor(color);
    }
}
