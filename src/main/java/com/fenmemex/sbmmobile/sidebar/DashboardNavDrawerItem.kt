/*
 * Navigation drawer entry that opens the home fragment supplied by the running app's navigation
 * helper, and shows as selected while a DashboardFragment or a WelcomeFragment is displayed.
 */
package com.fenmemex.sbmmobile.sidebar

import androidx.fragment.app.Fragment
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.homescreen.NavDrawerItem
import com.fenmemex.sbmmobile.dashboard.DashboardFragment
import com.fenmemex.sbmmobile.dashboard.WelcomeFragment

/**
 * This class represents item in navigation drawer
 */
class DashboardNavDrawerItem(nameRes: Int, iconRes: Int) : NavDrawerItem(nameRes, iconRes) {

    override fun perform(): Fragment? =
        RunningApp.getNavigationHelper().getHomeFragment()

    /**
     * Either fragment type counts as this entry being active.
     */
    override fun isSelected(currentFragment: Fragment): Boolean =
        currentFragment is DashboardFragment || currentFragment is WelcomeFragment
}
