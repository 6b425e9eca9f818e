/*
 * Fragment extensions that swap what the screen's main content container shows, including leaving
 * the dashboard once it is reported as disabled.
 */
package com.fenmemex.sbmmobile.dashboard

import androidx.fragment.app.Fragment
import com.fenmemex.mobilecore.kotlinextensions.getNavigationDrawer
import com.fenmemex.sbmmobile.R
import com.fenmemex.sbmmobile.sidebar.SBMNavigationDrawer

/**
 * Only an explicit false redirects; null (state not known yet) and true leave the current screen
 * alone.
 */
fun Fragment.observeDashboardEnabled(show: Boolean?) {
    if (false == show) {
        val navigationDrawer = (getNavigationDrawer() as SBMNavigationDrawer)
        val replacementFragment = navigationDrawer.getFirstAvailableFragment(show)
        // The replacement is shown without a back-stack entry or animation.
        transitionTo(replacementFragment, false, false)
    }
}


fun Fragment.transitionTo(fragment: Fragment, addToBackStack: Boolean, animated: Boolean) {
    fragment.retainInstance = true

    val fragmentManager = fragmentManager
    val transaction = fragmentManager?.beginTransaction()

    if (animated) {
        transaction?.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out,
                R.anim.slide_in_left, R.anim.slide_out_right)
    }

    transaction?.replace(R.id.content_fragment, fragment)

    if (addToBackStack) {
        transaction?.addToBackStack(null)
    }

    // If the fragment has no fragmentManager, every safe call is skipped and nothing happens.
    // commitAllowingStateLoss lets the commit go through even after state has been saved.
    transaction?.commitAllowingStateLoss()
}
