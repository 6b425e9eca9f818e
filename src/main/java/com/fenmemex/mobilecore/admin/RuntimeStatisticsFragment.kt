/*
 * Hosts four statistics pages in a view pager, three charts and a reports table, and keeps them in
 * step with a bottom navigation view. Picking a nav item moves the pager, swiping the pager
 * selects the matching nav item, and reselecting an item asks that page to scroll to the top.
 * `indexById`, the page-selected mapping and `getItem` must all use the same order.
 */
package com.fenmemex.mobilecore.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.StatisticsChartType
import com.fenmemex.mobilecore.admin.view.addOnPageSelectedListener
import com.fenmemex.mobilecore.kotlinextensions.setUpToolbar

import kotlinx.android.synthetic.main.fragment_statistics.*

class RuntimeStatisticsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This enables options menu callbacks for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_statistics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child fragment manager nests the pages inside this fragment.
        val pagerAdapter = RuntimeStatisticsPagerAdapter(childFragmentManager)
        view_pager.adapter = pagerAdapter
        nav_view.setOnNavigationItemSelectedListener {
            view_pager.setCurrentItem(indexById(it.itemId), true)
            return@setOnNavigationItemSelectedListener true
        }
        nav_view.setOnNavigationItemReselectedListener {
            // `FragmentPagerAdapter` tags each page as "android:switcher:" plus the container id
            // plus the item id, and the item id defaults to the position. A page that has not been
            // created yet yields null, so nothing happens.
            val fragment = childFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${indexById(it.itemId)}")
            (fragment as? SystemAnalyticsFragment.CanScrollToTop)?.scrollToTop()
        }
        view_pager.addOnPageSelectedListener {
            // Positions outside 0 to 3 set id 0.
            nav_view.selectedItemId = when (it) {
                0 -> R.id.nav_apps
                1 -> R.id.nav_orchestrations
                2 -> R.id.nav_rep_graph
                3 -> R.id.nav_rep_table
                else -> 0
            }
        }
    }

    // Unknown ids fall back to the first page.
    private fun indexById(@IdRes id: Int): Int {
        return when (id) {
            R.id.nav_apps -> 0
            R.id.nav_orchestrations -> 1
            R.id.nav_rep_graph -> 2
            R.id.nav_rep_table -> 3
            else -> 0
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpToolbar(true)
    }

    class RuntimeStatisticsPagerAdapter(fragmentManager: FragmentManager) :
            FragmentPagerAdapter(fragmentManager) {

        /**
         * The order here must match `indexById`. Any position outside 0 to 3 gets an empty
         * fragment.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> RuntimeStatisticsChartFragment.newInstance(StatisticsChartType.APPLICATIONS)
                1 -> RuntimeStatisticsChartFragment.newInstance(StatisticsChartType.ORCHESTRATIONS)
                2 -> RuntimeStatisticsChartFragment.newInstance(StatisticsChartType.REPORT_GRAPH)
                3 -> ReportsTableFragment()
                else -> Fragment()
            }
        }

        /**
         * The count is fixed at 4 to match the four nav items.
         */
        override fun getCount() = 4
    }

}
