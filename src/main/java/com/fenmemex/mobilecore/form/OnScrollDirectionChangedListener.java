package com.fenmemex.mobilecore.form;

import androidx.core.widget.NestedScrollView;

/**
 * Scroll listener that reports only the moments the scroll direction changes: once when the
 * content starts moving down (the user scrolls towards the end) and once when it starts moving
 * back up. Subclasses that override onScrollChange must call super to keep the detection.
 */
public abstract class OnScrollDirectionChangedListener implements NestedScrollView.OnScrollChangeListener {

    private static final int NONE = 0;
    private static final int DOWN = 1;
    private static final int UP = 2;

    private int direction = NONE;

    public abstract void onStartScrollingDown();

    public abstract void onStartScrollingUp();

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY > oldScrollY && direction != DOWN) {
            direction = DOWN;
            onStartScrollingDown();
        } else if (scrollY < oldScrollY && direction != UP) {
            direction = UP;
            onStartScrollingUp();
        }
    }
}
