/*
 * Turns an app link into the fragment to open, asking the base UrlParser first. If that gives
 * nothing, a first path segment of dashboard with a numeric id query opens a linked dashboard, and
 * system-analytics opens the analytics screen. Otherwise the result is null.
 */
package com.fenmemex.sbmmobile.client

import android.net.Uri

import androidx.fragment.app.Fragment

import com.fenmemex.mobilecore.admin.SystemAnalyticsFragment
import com.fenmemex.mobilecore.client.UrlParser
import com.fenmemex.sbmmobile.R
import com.fenmemex.sbmmobile.wcfolders.LinkedDashboardFragment

class SBMUrlParser(uri: Uri) : UrlParser(uri) {

    override fun prepareFragment(uri: Uri?): Fragment? {
        var frag = super.prepareFragment(uri)

        if (frag == null) {
            val fragmentId = uri?.pathSegments?.firstOrNull ()
            if ("dashboard" == fragmentId) {
                // A missing or non-numeric id gives no fragment.
                val dashboardId = uri?.getQueryParameter("id")?.toIntOrNull()
                // For example, ?id=7 with no name opens dashboard 7 with an empty name.
                val dashboardName = uri?.getQueryParameter("name") ?: ""
                if (dashboardId != null)
                    frag = LinkedDashboardFragment.newInstance(dashboardName, dashboardId)
            }
        }
        if (frag == null) {
            val system_analytics_id = uri?.pathSegments?.firstOrNull ()
            if ("system-analytics" == system_analytics_id)
                frag = SystemAnalyticsFragment.newInstance(R.id.nav_history)
        }
        return frag
    }

}
