/*
 * A dashboard entry in the quick links list that opens the dashboard it references and can build
 * an external deep link to it. The element's own id and dashboardId are separate: dashboardId
 * selects what LinkedDashboardFragment loads.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.net.Uri
import androidx.fragment.app.FragmentManager
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.homescreen.LoadableIcon
import com.fenmemex.mobilecore.homescreen.LoadableVectorIcon
import com.fenmemex.sbmmobile.R
import com.fenmemex.sbmmobile.dashboard.DashboardElement

class DashboardLink(name: String, id: Int, val dashboardId: Int) :
    DashboardElement(name, id) {

    override fun performTransaction(manager: FragmentManager?) {
        // The four animations cover entering, exiting and both directions of back navigation.
        // Adding to the back stack lets Back return to the list. A null manager makes the whole
        // chain a no-op.
        manager?.beginTransaction()
            ?.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right)
            ?.replace(R.id.content_fragment, LinkedDashboardFragment.newInstance(name, dashboardId))
            ?.addToBackStack(null)
            ?.commitAllowingStateLoss()
    }

    override fun initIcon(): LoadableIcon = LoadableVectorIcon(R.drawable.rep_5_tint)

    /**
     * The name goes through Uri.encode so spaces or '&' cannot break the query. For dashboardId 7
     * and name "Sales Q1", the result is the navigation helper's schema + host +
     * "/dashboard?id=7&name=Sales%20Q1".
     */
    fun generateExternalURL(): String {
        val pathGenerator = NetInteract.getInstance()
        val navHelper = RunningApp.getNavigationHelper()
        return (navHelper.mobileSchema + pathGenerator.hostWithoutScheme
                + "/dashboard?id=" + dashboardId + "&name=" + Uri.encode(name))
    }
}
