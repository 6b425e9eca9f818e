/*
 * Drawer entry that runs an optional callback when chosen, opens no fragment and never shows as
 * selected.
 */
package com.fenmemex.mobilecore.homescreen

import androidx.fragment.app.Fragment

class CustomItem(nameRes: Int, iconRes: Int, val action: Runnable?) : NavDrawerItem(nameRes, iconRes) {

    override fun perform(): Fragment? {
	action?.run()
	return null
    }

    override fun isSelected(currentFragment: Fragment): Boolean {
	return false
    }

}
