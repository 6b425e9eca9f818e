/*
 * Callback taking a chosen dashboard element; both dashboard fragments implement it.
 */
package com.fenmemex.sbmmobile.dashboard;

import com.fenmemex.mobilecore.homescreen.NavElement;

public interface OnDashboardSwitchedListener {
    void onDashboardSwitched(NavElement dashboard);
}
