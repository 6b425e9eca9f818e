/*
 * Shows the analytics properties from AnalyticsPropertiesViewModel as a one-column list, and hands
 * that view model out for sorting and filtering through SortableAndFilterableModelProvider.
 * onViewCreated sets up the list, the refresh colours and the filter button. onActivityCreated
 * then gets the view model, observes its data and connects pull-to-refresh to refresh(). Each
 * non-null list that data emits stops the refresh spinner and replaces the adapter. Both provider
 * properties read the lateinit viewModel, so they only work after onActivityCreated has run.
 */
package com.fenmemex.mobilecore.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.Property
import com.fenmemex.mobilecore.kotlinextensions.hideFabOnScroll
import com.fenmemex.mobilecore.kotlinextensions.observe

class AnalyticsPropertiesFragment : Fragment(), SystemAnalyticsFragment.CanScrollToTop, SortableAndFilterableModelProvider {

    lateinit var viewModel: AnalyticsPropertiesViewModel

    /**
     * Both provider properties return the same instance, because this view model handles both
     * sorting and filtering.
     */
    override val sortableViewModel: SortableViewModel
        get() = viewModel

    override val filterableViewModel: FilterableViewModel
        get() = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_analytics_properties, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A span count of 1 makes the grid lay out its items as a single vertical column.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(view.context, 1)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).hideFabOnScroll(requireView().findViewById(R.id.fab_button))

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeResources(R.color.cyanea_accent_reference)

        requireView().findViewById<FloatingActionButton>(R.id.fab_button).setOnClickListener {
            AnalyticsFilterFragment.show(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProvider(this, defaultViewModelProviderFactory).get(AnalyticsPropertiesViewModel::class.java)

        // Reading viewModel.data starts the first load when no list has been loaded yet; updateUI
        // then gets each list it emits.
        observe(viewModel.data, ::updateUI)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            viewModel.refresh()
        }
    }

    private fun updateUI(items: List<Property>?) {
        // A null value, as before any load has posted, is ignored, so the list and spinner stay as
        // they are.
        if (items == null) {
            return
        }

        // Cleared on every delivered list, so a pull-to-refresh spinner stops as soon as the
        // reload posts its result.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false

        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            // Each update builds a new adapter around the new list instead of changing the old
            // adapter's list.
            adapter = AnalyticsPropertiesRecyclerViewAdapter(items)
        }
    }

    override fun scrollToTop() {
        // Meets CanScrollToTop by smoothly scrolling back to the first item, at position 0.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.smoothScrollToPosition(0)
    }
}
