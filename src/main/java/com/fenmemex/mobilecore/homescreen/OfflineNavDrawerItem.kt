/*
 * Drawer entry for the offline screen. When NavigationDrawer.serverSupportsOffline allows it, the
 * entry opens a new TabbedOfflineFragment. Otherwise it shows the not-available dialog and returns
 * no fragment.
 */
package com.fenmemex.mobilecore.homescreen

import android.content.Context

import androidx.fragment.app.Fragment

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.offline.TabbedOfflineFragment

class OfflineNavDrawerItem(val context: Context) : NavDrawerItem(R.string.submit_offline,
	R.drawable.ic_offline_menu) {

    override fun perform(): Fragment? {
	return if (NavigationDrawer.serverSupportsOffline(context)) {
	    TabbedOfflineFragment()
	} else {
	    NavigationDrawer.offlineNotAvailableDialog(context)
	    null
	}
    }

    override fun isSelected(currentFragment: Fragment): Boolean {
	return currentFragment is TabbedOfflineFragment
    }
}
