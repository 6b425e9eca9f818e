/*
 * Shows the paged report list in a single-column grid, with swipe-to-refresh and a floating button
 * that opens the statistics filter. onViewCreated wires up the views and the adapter.
 * onActivityCreated then gets ReportsTableViewModel, observes its data and stores it in viewModel.
 * Each non-null page list is submitted to the adapter, stops the refresh spinner and updates the
 * subtitle from the current report type.
 */
package com.fenmemex.mobilecore.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.ReportData
import com.fenmemex.mobilecore.admin.data.ReportType
import com.fenmemex.mobilecore.kotlinextensions.hideFabOnScroll
import com.fenmemex.mobilecore.kotlinextensions.observe

/**
 * A fragment showing a paged table of runtime statistics reports.
 */

class ReportsTableFragment : Fragment(), SystemAnalyticsFragment.CanScrollToTop, RuntimeStatisticsViewModelProvider {
    /**
     * Last report type name shown; it is kept when the view model gives no type, and
     * onCreateOptionsMenu applies it again.
     */
    var subtitle: String = ""
    /**
     * Set in onActivityCreated; reading it before then, including through rtViewModel, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ReportsTableViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called, and the stored subtitle would not be
        // applied there.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_analytics_properties, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            // A span count of 1 makes the grid a single-column list.
            layoutManager = GridLayoutManager(view.context, 1)
            hideFabOnScroll(
                requireView().findViewById<FloatingActionButton>(R.id.fab_button)
            )
        }

        with (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)) {
            setColorSchemeResources(R.color.cyanea_accent_reference)
        }

        // The adapter is set here, before onActivityCreated starts observing, so updateUI finds a
        // ReportsTableRecyclerViewAdapter to submit lists to.
        initAdapter()
        requireView().findViewById<FloatingActionButton>(R.id.fab_button).setOnClickListener {
            StatisticsFilterFragment.show(this)
        }
    }

    private fun initAdapter() {
        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // A tapped report opens OpenReportDialog through the parent fragment's manager; with no
        // parent fragment, nothing is shown.
        rv.adapter = ReportsTableRecyclerViewAdapter { report ->
            parentFragment?.apply {
                parentFragmentManager?.let { OpenReportDialog.newInstance(report).show(it, "dialog") }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The provider is scoped to this fragment, so the view model outlives configuration
        // changes of the fragment.
        val vm = ViewModelProvider(this, defaultViewModelProviderFactory).get(ReportsTableViewModel::class.java)

        observe(viewLifecycleOwner, vm.data){
            updateUI(it)
        }
        viewModel = vm
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            // A pull asks the view model to reload; updateUI clears the spinner once the next
            // non-null list arrives.
            setOnRefreshListener {
                viewModel.refresh()
            }
        }
    }

    private fun updateUI(pagedList: PagedList<ReportData>?) {
        // A null list is ignored, so the spinner keeps running and the table keeps its last
        // contents.
        pagedList?.let {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false

            with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
                (adapter as? ReportsTableRecyclerViewAdapter)?.submitList(pagedList)
            }
            // The subtitle is refreshed with each delivered list, reading the current type from
            // viewModel.
            updateSubtitle(viewModel.getReportType())
        }
    }

    private fun updateSubtitle(reportType: ReportType?) {
        subtitle = reportType?.name ?: subtitle
        // While the menu isn't visible, the value is only stored, and onCreateOptionsMenu applies
        // it later.
        if (isMenuVisible) {
            (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subtitle
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subtitle
    }

    override fun scrollToTop() {
        // Called through CanScrollToTop; it animates back to the first row.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.smoothScrollToPosition(0)
    }

    override val rtViewModel: RuntimeStatisticsViewModelInterface
        get() = viewModel
}
