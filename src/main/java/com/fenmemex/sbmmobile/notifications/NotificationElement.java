/*
 * A home-screen list item for a notification, built from a display name and id passed to the base
 * item, whose icon is always the same vector drawable.
 */
package com.fenmemex.sbmmobile.notifications;

import com.fenmemex.mobilecore.homescreen.ItemElement;
import com.fenmemex.mobilecore.homescreen.LoadableIcon;
import com.fenmemex.mobilecore.homescreen.LoadableVectorIcon;
import com.fenmemex.sbmmobile.R;

public class NotificationElement extends ItemElement {

    private boolean isActive;

    public NotificationElement(String displayName, int id) {
        super(displayName, id);
    }

    @Override
    protected LoadableIcon initIcon() {
        return new LoadableVectorIcon(R.drawable.request_new66x66);
    }
}
