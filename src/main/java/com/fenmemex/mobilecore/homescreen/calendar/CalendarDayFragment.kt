/*
 * Shows one day's calendar items in a list that can be pulled to refresh. onViewCreated connects
 * the swipe gesture to viewModel.refresh() and installs an empty adapter. showData then swaps in a
 * new adapter built from getDayList and mirrors the data's refreshing flag on the spinner.
 * hideData hides the list and stops the spinner. Row taps come back through onElementClick.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.DateParser
import kotlinx.android.synthetic.main.calendar_day.*
import java.text.SimpleDateFormat

class CalendarDayFragment : AbstractCalendarPageFragment() {

    /**
     * Gives the full weekday name, the standalone short month name, a two-digit day and the year.
     */
    override val formatter: SimpleDateFormat = DateParser.getSimpleDateFormat("EEEE, LLL dd yyyy")

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.calendar_day, container, false)
    }

    fun onElementClick(item: CalendarItemElement?) {
        if (item != null) {
            // Runs the transaction on the parent fragment's manager rather than this page's. A
            // null item does nothing.
            item.performTransaction(parentFragment?.fragmentManager)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe_refresh_layout.setColorSchemeResources(R.color.cyanea_accent_reference)
        swipe_refresh_layout.apply {
            isNestedScrollingEnabled = true
            setOnRefreshListener { viewModel.refresh() }
        }
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(),
            DividerItemDecoration.VERTICAL).apply {
            setDrawable(context?.getDrawable(R.drawable.recycler_divider)!!)
        })
        recyclerView.adapter = CalendarDayRecyclerViewAdapter(listOf(), ::onElementClick)
        recyclerView.isNestedScrollingEnabled = true
        // Hands the layout's progress view to the inherited progressBarView.
        progressBarView = progress
    }

    override fun showData(it: CalendarData.Data) {
        with(recyclerView) {
            visibility = View.VISIBLE
            // A new adapter on every update, because each adapter's list is fixed when it is
            // built.
            adapter = CalendarDayRecyclerViewAdapter(it.getDayList(), ::onElementClick)
        }
        swipe_refresh_layout.isRefreshing = it.refreshing
    }

    override fun hideData() {
        recyclerView.visibility = View.GONE
        swipe_refresh_layout.isRefreshing = false
    }

}
