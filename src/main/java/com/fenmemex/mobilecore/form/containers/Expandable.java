/*
 * Shows a GroupBox whose content is hidden or shown by tapping its title, with an arrow icon on
 * the title showing the state. The inherited collapsed flag makes collapse and expand act only on
 * a real change, so the expand or collapse actions run once per change. findFormItemAndOpen opens
 * each panel on the path to a found item without layout animation.
 */
package com.fenmemex.mobilecore.form.containers;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;

/* Expandable panel. Having those main elements:
 * - Title
 * - Content
 */
public class Expandable extends GroupBox implements View.OnClickListener {
    private TextView title;
    /**
     * Read only in createView, so it has to be set before the view is built.
     */
    boolean collapsedDefault;

    public Expandable(String name) {
        super(name);
    }

    public void setCollapsedDefault(boolean collapsedDefault) {
        this.collapsedDefault = collapsedDefault;
    }

    @Override
    public View createView(Context context) {
        linearLayout = (LinearLayout) super.createView(context);
        // GroupBox keeps its title private, so the same view is looked up again here.
        title = (TextView) linearLayout.findViewById(R.id.title);
        content = (LinearLayout) linearLayout.findViewById(R.id.content);
        setTitleDrawable(R.drawable.ic_expand_less);
        title.setOnClickListener(this);
        if (collapsedDefault)
            collapse();
        return linearLayout;
    }

    @Override
    public void onClick(View v) {
        // Just click title -> switch collapsed/expand
        if (content.getVisibility() == View.VISIBLE)
            collapse();
        else
            expand();
    }

    @Override
    public void collapse() {
        if (!collapsed) {
            content.setVisibility(View.GONE);
            setTitleDrawable(R.drawable.ic_expand_more);
            collapsed = true;
            onCollapseActions.perform();
        }
    }

    @Override
    public void expand() {
        if (collapsed) {
            content.setVisibility(View.VISIBLE);
            setTitleDrawable(R.drawable.ic_expand_less);
            collapsed = false;
            onExpandActions.perform();
        }
    }

    /**
     * Clears the layout transition while the content is shown and then puts it back, so the panel
     * opens at once with no animation; otherwise the same as expand.
     */
    protected void expandNoAnimation() {
        if (collapsed) {
            LayoutTransition layoutTransition = linearLayout.getLayoutTransition();
            linearLayout.setLayoutTransition(null);
            content.setVisibility(View.VISIBLE);
            setTitleDrawable(R.drawable.ic_expand_less);
            linearLayout.setLayoutTransition(layoutTransition);
            collapsed = false;
            onExpandActions.perform();
        }
    }

    protected void setTitleDrawable(int resId) {
        // The icon is tinted with the not-required label colour.
        Drawable drawable = ExtensionsKt.getTintedDrawable(title.getContext(), resId, R.color.not_required_label);
        title.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }


    @Override
    public FormItem findFormItemAndOpen(String name) {
        FormItem result;
        for (FormItem formItem : items) {
            // Unlike Container, hidden items still match and every nested container is entered;
            // this panel expands whenever the item lies inside it, and nested Expandables expand
            // through this same override, so the whole path opens.
            if (name.equals(formItem.getName())) {
                expandNoAnimation();
                return formItem;
            }
            if (formItem instanceof Container) {
                result = ((Container) formItem).findFormItemAndOpen(name);
                if (result != null) {
                    expandNoAnimation();
                    return result;
                }
            }
        }
        return null;
    }
}
