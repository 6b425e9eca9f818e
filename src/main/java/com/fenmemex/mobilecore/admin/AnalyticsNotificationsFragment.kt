/*
 * Shows a paged, swipe-refreshable list of notifications from AnalyticsNotificationsViewModel in a
 * one-column grid, with menu and button entries for a date range and for sorting and filtering.
 * The view model's data LiveData drives updateUI, which hands each PagedList to the adapter and
 * stops the refresh spinner. Picking a date range updates the view model and swaps in a fresh
 * adapter. Tapping a row stacks a ChartImageFragment in the parent's popup container.
 */
package com.fenmemex.mobilecore.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.Notification
import com.fenmemex.mobilecore.admin.view.showDateRangePicker
import com.fenmemex.mobilecore.kotlinextensions.hideFabOnScroll
import com.fenmemex.mobilecore.kotlinextensions.observe
import kotlinx.android.synthetic.main.fragment_analytics_properties.*

class AnalyticsNotificationsFragment : Fragment(), SystemAnalyticsFragment.CanScrollToTop, SortableAndFilterableModelProvider {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu runs and the date-range menu item is shown.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(com.fenmemex.mobilecore.R.layout.fragment_analytics_properties, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = GridLayoutManager(view.context, 1)
        recyclerView.hideFabOnScroll(fab_button)
        swipe_refresh_layout.setColorSchemeResources(R.color.cyanea_accent_reference)

        initAdapter()

        // This fragment is passed as the source of the sortable and filterable view models exposed
        // below.
        fab_button.setOnClickListener {
           AnalyticsFilterFragment.show(this)
        }
    }

    private fun initAdapter() {
        // The transaction goes through the parent fragment's manager into its popup_fragment
        // container; if there is no parent or manager, the safe-call chain stops and nothing
        // opens.
        recyclerView.adapter = AnalyticsNotificationsRecyclerViewAdapter { notification ->
            parentFragment?.fragmentManager?.beginTransaction()
                    ?.add(R.id.popup_fragment, ChartImageFragment.newInstance(notification))
                    ?.addToBackStack(null)
                    ?.commit()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val model = ViewModelProvider(this, defaultViewModelProviderFactory)
                .get(AnalyticsNotificationsViewModel::class.java)
        observe(model.data, ::updateUI)
        // viewModel is lateinit, so the menu handler, date callback and provider getters throw if
        // they run before this assignment.
        viewModel = model

        swipe_refresh_layout.setOnRefreshListener {
            viewModel.refresh()
        }
    }

    private fun updateUI(data: PagedList<Notification>?) {
        // Null emissions are ignored, so the spinner keeps running until a real list arrives.
        if (data != null) {
            swipe_refresh_layout.isRefreshing = false
            (recyclerView.adapter as? AnalyticsNotificationsRecyclerViewAdapter)
                    ?.submitList(data)
        }
    }

    override val sortableViewModel: SortableViewModel? get() {
        return viewModel
    }

    override val filterableViewModel: FilterableViewModel? get() {
        return viewModel
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(com.fenmemex.mobilecore.R.menu.admin_notifications, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.set_date_range -> {
                showDateRangePicker(viewModel.dateRange.toPickerDateRange(), ::onDateSelected)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onDateSelected(selection: Pair<Long, Long>) {
        swipe_refresh_layout.isRefreshing = true
        viewModel.dateRange = selection.toAPIDateRange()
        // The new adapter starts without a list, so old rows vanish; the spinner stays on until
        // updateUI submits the list for the new range.
        initAdapter() // clear out any existing data
    }

    override fun scrollToTop() {
        recyclerView?.smoothScrollToPosition(0)
    }

    lateinit var viewModel: AnalyticsNotificationsViewModel
}
