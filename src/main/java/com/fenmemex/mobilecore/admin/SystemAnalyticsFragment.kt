/*
 * Shows the system analytics screen: a three-page ViewPager kept in step with a bottom navigation
 * bar, where choosing a menu item switches page, swiping selects the matching item, and
 * reselecting an item asks the current page to scroll to top. Once the activity exists it sets up
 * the toolbar, opens the tab named by the tabid argument and, when serverNotOlderThen fails,
 * fetches a header resource in the background, showing a dialog on error whose OK closes the
 * screen.
 */
package com.fenmemex.mobilecore.admin

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.view.addOnPageSelectedListener
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour
import com.fenmemex.mobilecore.homescreen.NavigationDrawer
import com.fenmemex.mobilecore.kotlinextensions.popBackStack
import com.fenmemex.mobilecore.kotlinextensions.setUpToolbar

import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class SystemAnalyticsFragment:Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_analytics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = requireView().findViewById<ViewPager>(R.id.view_pager)
        pager.adapter=SystemAnalyticsPagerAdapter(childFragmentManager)
        val nav = requireView().findViewById<BottomNavigationView>(R.id.nav_view)
        // Returning true marks the tapped item as selected.
        nav.setOnNavigationItemSelectedListener {
            requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(indexById(it.itemId), true)
            true
        }
        nav.setOnNavigationItemReselectedListener {
            // FragmentPagerAdapter tags its pages in this form, so position 1 finds the existing
            // properties page; a missing page or one without CanScrollToTop does nothing.
            val tag="android:switcher:${R.id.view_pager}:${indexById(it.itemId)}"
            val fragmentById = childFragmentManager.findFragmentByTag(tag)
            (fragmentById as? CanScrollToTop)?.scrollToTop()
        }
        val vp = requireView().findViewById<ViewPager>(R.id.view_pager)
        vp.addOnPageSelectedListener{
            val bottomNav = requireView().findViewById<BottomNavigationView>(R.id.nav_view)
            // Page positions map back to menu item ids; any other position gives 0.
            val itemId=when(it){
                0-> R.id.nav_dashboard
                1-> R.id.nav_properties
                2-> R.id.nav_history
                else -> 0
            }
            bottomNav.selectedItemId=itemId
        }
    }

    /**
     * Inverse of the page mapping above; an unknown id falls back to page 0.
     */
    private fun indexById(id:Int)=when(id){
        R.id.nav_dashboard->0
        R.id.nav_properties->1
        R.id.nav_history->2
        else->0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpToolbar(true)

        checkForOldSBM()
        // tabid holds a menu item id, not a page index; missing or 0 leaves the first page shown.
        val tabid = arguments?.getInt("tabid", 0)
        if(tabid!=null&&tabid>0){
            requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(indexById(tabid),true)
        }
    }

    private fun checkForOldSBM() {
        if(!NavigationDrawer.serverNotOlderThen("11.07.1")){
            val exe = Executors.newSingleThreadExecutor()
            exe.submit {
                // The request runs on the executor thread; a null response shows no dialog.
                NetInteract.getInstance().requestText("/system-analytics/resources/header", NetInteract.AuthType.SSO)
                        ?.let {
                            try {
                                val json=JSONObject(it)
                                // An ERROR status with a results text shows that text as the
                                // title; a body that is not valid JSON shows the generic
                                // unavailable message with a learn-more button.
                                if(json.optString("status")=="ERROR"){
                                    val msg=json.optString("results", null)
                                    if(msg!=null){
                                        showAlert(msg)
                                    }
                                }
                            }catch (e:JSONException) {
                                showAlert(null)
                            }
                        }

            }
            // Shutdown after submit lets the request finish, then releases the thread.
            exe.shutdown()
        }
    }

    private fun showAlert(msg:String?) {
        // Called from the executor thread, so the dialog is built on the UI thread; with no
        // activity attached nothing is shown.
        activity?.runOnUiThread{
            val builder = AlertDialog.Builder(activity)
            if(msg!=null){
                builder.setTitle(msg)
            }else{
                builder.setMessage(R.string.analytics_not_available)
                        .setNeutralButton(R.string.learn_more)
                        { dialog, which ->
                            OpenURLBehaviour("http://help.docs.example/doc_center/sbm/ver11_7/app_admin/ttwa_system_analytics.html")
                                    .performAction(activity)
                        }
            }
            // OK on either dialog pops this fragment off the back stack.
            builder.setPositiveButton(android.R.string.ok){dialog, which->
                this@SystemAnalyticsFragment.popBackStack()
            }.show()
        }
    }

    /**
     * Implemented by pages that react to a reselected navigation item.
     */
    interface CanScrollToTop{
        fun scrollToTop()
    }

    companion object{
        /**
         * The tab id is kept in arguments so onActivityCreated can select its page.
         */
        fun newInstance(tabid:Int)=SystemAnalyticsFragment().apply {
            arguments =Bundle().apply {
                putInt("tabid", tabid)
            }
        }
    }
}
