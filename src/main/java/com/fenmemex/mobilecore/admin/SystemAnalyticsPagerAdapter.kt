/*
 * Builds the analytics pages by position, matching the bottom navigation order; getCount fixes
 * three pages, and other positions yield an empty Fragment.
 */
package com.fenmemex.mobilecore.admin

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SystemAnalyticsPagerAdapter(fm: FragmentManager)
    : FragmentPagerAdapter(fm){
    override fun getItem(position: Int): Fragment {
        return when(position){
            0->AnalyticsDashboardFragment()
            1->AnalyticsPropertiesFragment()
            2->AnalyticsNotificationsFragment()
            else ->  Fragment()
        }
    }

    override fun getCount()=3

}
