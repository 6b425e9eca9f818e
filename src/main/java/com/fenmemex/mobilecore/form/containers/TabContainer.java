/*
 * A container shown as one tab of a TabHostContainer. The host hands it the title TextView while
 * building its views, and hiding and visibility are delegated to whichever host the form finds
 * holding a tab with this name.
 */
package com.fenmemex.mobilecore.form.containers;

import android.view.View;
import android.widget.TextView;

public class TabContainer extends Container {

    /**
     * Null until setTitleView; setBackColor and setForeColor dereference it, so they must run
     * after the host has created its views.
     */
    TextView titleView;

    public TabContainer(String name) {
        super(name);
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    @Override
    public void setBackColor(int color) {
        // The colour also goes on the title's parent, so the tab indicator matches the content.
        super.setBackColor(color);
        ((View) titleView.getParent()).setBackgroundColor(color);
    }

    @Override
    public void setForeColor(int color) {
        titleView.setTextColor(color);
    }

    @Override
    public void setHide(boolean hide) {
        // With no host found, hiding does nothing.
        TabHostContainer tabHostContainer = getForm().findTabHostByTab(name);
        if (tabHostContainer != null)
            tabHostContainer.hideTab(name,hide);
    }

    @Override
    public boolean isVisible() {
        TabHostContainer tabHostContainer = getForm().findTabHostByTab(name);
        if (tabHostContainer != null)
            return tabHostContainer.isTabVisible(name);
        // Falls back to the parent's visibility when no host holds this tab.
        return super.isVisible();
    }
}
