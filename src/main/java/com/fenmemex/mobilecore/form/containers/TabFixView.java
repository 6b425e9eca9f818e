/*
 * A view that, once attached to the window, unregisters its grandparent TabHost as a touch-mode
 * change listener. It must sit exactly two levels below a TabHost, because it casts that ancestor
 * without checking.
 */
package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TabHost;

/**
 * Removes the enclosing TabHost's touch mode listener once attached to the window.
 */

public class TabFixView extends View {

    public TabFixView(Context context) {
        super(context);

    }

    public TabFixView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabFixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getParent().getParent() is assumed to be the TabHost; any other nesting throws
        // ClassCastException.
        ViewGroup tabHost = (TabHost) getParent().getParent();
        ViewTreeObserver vto = tabHost.getViewTreeObserver();
        vto.removeOnTouchModeChangeListener(((TabHost) tabHost));
    }

}
