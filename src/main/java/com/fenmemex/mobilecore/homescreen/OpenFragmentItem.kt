/*
 * Drawer entry that creates a new instance of the given fragment class and counts as selected when
 * the shown fragment is of that class. With a null class it creates nothing and is never selected.
 */
package com.fenmemex.mobilecore.homescreen

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

class OpenFragmentItem(@param:StringRes nameRes: Int,
		       @param:DrawableRes iconRes: Int,
		       private val fragmentClass: Class<out Fragment>?) : NavDrawerItem(nameRes, iconRes) {

    override fun perform(): Fragment? {
	return fragmentClass?.newInstance()
    }

    override fun isSelected(currentFragment: Fragment): Boolean {
	return fragmentClass?.isInstance(currentFragment) ?: false
    }

}
