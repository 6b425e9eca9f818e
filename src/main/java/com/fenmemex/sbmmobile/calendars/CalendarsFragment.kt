/*
 * Shows the selected app's calendar views as a list with swipe-to-refresh and opens a report for a
 * tapped view. CalendarsViewModel publishes CalendarsData, and updateIU switches between the list,
 * a progress bar and an error text to match it. The activity-scoped NavDrawerViewModel sends
 * calendar menu selections that either reload the list for the selected app or replace this screen
 * with the drawer's first available fragment. The observers are set up in onActivityCreated, after
 * onViewCreated has already attached the adapter that updateIU fills.
 */
package com.fenmemex.sbmmobile.calendars

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenmemex.mobilecore.homescreen.calendar.CalendarReportFragment
import com.fenmemex.mobilecore.kotlinextensions.getNavigationDrawer
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.mobilecore.kotlinextensions.setUpToolbar
import com.fenmemex.sbmmobile.R
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel
import com.fenmemex.sbmmobile.sidebar.SBMNavigationDrawer

class CalendarsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendarelement_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty and only gets items through updateIU when a Data state arrives.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            val d = this@CalendarsFragment.context?.getDrawable(R.drawable.recycler_divider)
            dividerItemDecoration.setDrawable(d!!)
            addItemDecoration(dividerItemDecoration)
            // Set the adapter
            adapter = MyCalendarElementRecyclerViewAdapter(listOf(), ::onElementClick)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                .setColorSchemeResources(R.color.cyanea_accent_reference)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpToolbar(true)

        // This view model is scoped to the fragment, while the navigation one below is scoped to
        // the activity, so it shares the drawer's selection.
        val viewModel = ViewModelProvider(this, defaultViewModelProviderFactory).get(CalendarsViewModel::class.java)

        // Binding to viewLifecycleOwner stops updates once the view is gone, which keeps the
        // requireView calls in updateIU from throwing.
        observe(viewLifecycleOwner, viewModel.getCalendarsData(), ::updateIU)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            viewModel.refresh()
        }

        val navViewModel = ViewModelProvider(requireActivity()).get(NavDrawerViewModel::class.java)
        // A reload needs both a selected app and show set to true; show false leaves this screen,
        // and a null value does nothing.
        navViewModel.getCalendarsLiveData().observe(viewLifecycleOwner,  Observer {
            val app = navViewModel.selectedApp.value
            if( app != null && it != null && it.show ){
                viewModel.onChangeApp(app, it.parentId,  it.id)
            } else if (it != null && !it.show){
                openFirstFragment()
            }
        })
    }

    /**
     * Data shows the list, Error shows only the message text, and Refreshing shows only the
     * progress bar.
     */
    private fun updateIU(data: CalendarsData){
        when(data) {
            is Data -> {
                requireView().findViewById<TextView>(R.id.empty_text).visibility = View.GONE
                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as? MyCalendarElementRecyclerViewAdapter)?.update(data.list)
                // The swipe spinner follows the flag carried in Data, so a refresh with data keeps
                // the list visible while it spins.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = data.refreshing
            }
            is Error -> {
                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_text).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_text).text = data.msg
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            }
            is Refreshing -> {
                // Refreshing leaves the swipe spinner as it is, whether it is on or off.
                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_text).visibility = View.GONE
            }
        }

    }
    /**
     * All arguments go in as strings, and a null item gives the text "null" for both ids.
     */
    private fun onElementClick(item: CalendarsAPI.Calendar?) {
        val fragment = CalendarReportFragment()
        val bundle = Bundle()
        bundle.putString("id", "-56")
        bundle.putString("feedaggregation", item?.id.toString())
        bundle.putString("viewId", item?.viewId.toString())
        fragment.arguments = bundle

        // The report replaces the content and goes on the back stack, so Back returns here with
        // the reverse slide. commitAllowingStateLoss does not throw after state is saved, but then
        // the change can be lost.
        fragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)?.replace(R.id.content_fragment, fragment)  ?.addToBackStack(null)?.commitAllowingStateLoss()

    }

    /**
     * The cast throws if the drawer is not an SBMNavigationDrawer, and this replace adds nothing
     * to the back stack.
     */
    private fun openFirstFragment() {
        val navDrawer = getNavigationDrawer() as SBMNavigationDrawer
        fragmentManager?.beginTransaction()?.let {
            val fragment = navDrawer.getFirstAvailableFragment()
            fragment.retainInstance = true
            it.replace(R.id.content_fragment, fragment)
                    ?.commitAllowingStateLoss()
        }
    }

}
