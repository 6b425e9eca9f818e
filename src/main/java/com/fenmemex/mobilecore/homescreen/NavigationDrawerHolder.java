/*
 * Lets a host wire its toolbar into, and expose, its navigation drawer.
 */
package com.fenmemex.mobilecore.homescreen;

import androidx.appcompat.widget.Toolbar;

public interface NavigationDrawerHolder {
    void setUpToolbar(Toolbar toolbar, boolean forMainFragment);
    NavigationDrawer getDrawer();
}
