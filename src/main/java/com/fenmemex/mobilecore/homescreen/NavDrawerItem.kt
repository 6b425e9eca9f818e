/*
 * Contract for drawer entries: a name and icon resource, an action that may yield a fragment, and
 * a test for selection.
 */
package com.fenmemex.mobilecore.homescreen

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

abstract class NavDrawerItem(@StringRes val nameRes: Int,
			     @DrawableRes val iconRes: Int) {
    abstract fun perform() : Fragment?
    abstract fun isSelected(currentFragment: Fragment): Boolean
}
