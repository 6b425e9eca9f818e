/*
 * A DashboardFragment that shows the single dashboard named in its arguments, without a welcome
 * screen, an options menu, a dashboard picker or a navigation drawer. newInstance writes the title
 * and id into the arguments bundle, and getDashboardId and setTitle read them back.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import com.fenmemex.sbmmobile.dashboard.DashboardFragment

class LinkedDashboardFragment : DashboardFragment() {

    override fun loadListOrShowWelcomeScreen() = loadList()

    /**
     * Returns 0 when the arguments or the id key are absent.
     */
    override fun getDashboardId(): Int = arguments?.getInt(ID_KEY) ?: 0

    override fun setTitle(arguments: Bundle?) {
        // The parameter is ignored; the title always comes from this fragment's own arguments.
        activity?.title = getArguments()?.getString(TITLE_KEY)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Do not add default options
    }

    override fun onShowDashboards(show: Boolean?) {
        // Do not show any option to select other dashboards
    }

    override fun showNavigationDrawer(): Boolean = false

    companion object {
        const val ID_KEY = "id"
        const val TITLE_KEY = "title"

        @JvmStatic
        fun newInstance(title: String, id: Int) = LinkedDashboardFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE_KEY, title)
                putInt(ID_KEY, id)
            }
        }
    }
}
