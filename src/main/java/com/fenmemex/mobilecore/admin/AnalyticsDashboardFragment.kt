/*
 * Shows analytics widgets as a grid of cards that the user can scroll, reorder by dragging,
 * filter, and open into a full chart. onViewCreated sets up the add button, the grid and the
 * scroll behaviour. onActivityCreated then gets the view model from the parent fragment and starts
 * observing it. Each data emission reaches updateUI, which creates the adapter once and afterwards
 * forwards changes to it. Tapping a card swaps in a LiveChartFragment with shared-element
 * transitions.
 */
package com.fenmemex.mobilecore.admin

import android.content.Context
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.AnalyticsWidget
import com.fenmemex.mobilecore.kotlinextensions.addOnScrollListener
import com.fenmemex.mobilecore.kotlinextensions.observe

class AnalyticsDashboardFragment : Fragment(), SystemAnalyticsFragment.CanScrollToTop, SortableAndFilterableModelProvider {

    /**
     * Target width of one column in dp. calculateNumberOfColumns divides the screen width in dp by
     * this value.
     */
    private val minColumnWidthDp = 340f
    /**
     * Set through the lambda given to ReorderCallback. While it is true, the scroll listener
     * leaves the add button as it is.
     */
    var isInReorderMode = false
    /**
     * Assigned in onActivityCreated, so reading it earlier throws
     * UninitializedPropertyAccessException, including through filterableViewModel.
     */
    lateinit var viewModel : AnalyticsDashboardViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_analytics_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The add button opens the add-widget dialog with this fragment as its host.
        view.findViewById<FloatingActionButton>(R.id.fab_button).setOnClickListener {
            AddWidgetDialogFragment.show(this)
        }

        // The grid gets a layout manager only when the fragment has an activity; otherwise it is
        // set to null.
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = activity?.let {
            prepareLayoutManager(it)
        }

        // A positive dy hides the button, and zero or a negative dy shows it again.
        view.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener { dy ->
            if (!isInReorderMode) {
                if (dy > 0) {
                    view.findViewById<FloatingActionButton>(R.id.fab_button)?.hide()
                }
                else {
                    view.findViewById<FloatingActionButton>(R.id.fab_button)?.show()
                }
            }
        }
    }

    private fun prepareLayoutManager(context: Context): GridLayoutManager {
        return GridLayoutManager(context, calculateNumberOfColumns(context))
    }

    // Number of columns that fit the screen width, rounded to the nearest whole column
    private fun calculateNumberOfColumns(context: Context): Int {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        // Example: 1080 px at density 2.625 is about 411 dp, and 411 / 340 + 0.5 ≈ 1.71, which
        // truncates to 1 column. 1600 px at density 2 is 800 dp, giving 2.35 + 0.5 = 2.85, which
        // truncates to 2 columns.
        return (displayMetrics.widthPixels / displayMetrics.density / minColumnWidthDp + 0.5).toInt()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to the parent fragment, so every fragment that asks that parent
        // for it gets this same instance.
        viewModel = ViewModelProvider(requireParentFragment(), requireParentFragment().defaultViewModelProviderFactory).get(
            AnalyticsDashboardViewModel::class.java)
        observe(viewModel.getWidgetsData(), ::updateUI)

        // The same callback both tracks touches and drives the drag-to-reorder helper
        val reorderCallback = ReorderCallback(viewModel, requireView().findViewById<FloatingActionButton>(R.id.fab_button)) { isInReorderMode = it }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(reorderCallback)
        ItemTouchHelper(reorderCallback)
            .attachToRecyclerView(requireView().findViewById(R.id.recyclerView))
    }

    private fun updateUI(data: AnalyticsDashboardViewModel.WidgetsData?) {
        // The first non-null list creates the adapter. Later lists go to update together with
        // lastEvent, so the adapter can send a targeted change notification.
        data?.list?.let { list ->
            val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as? AnalyticsDashboardRecyclerViewAdapter
            if (adapter != null) {
                adapter.update(list, data.lastEvent)
            } else {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = AnalyticsDashboardRecyclerViewAdapter(list, ::onWidgetClick)
            }
        }
        // The empty message shows when the data is null, its list is null, or the list is empty.
        requireView().findViewById<TextView>(R.id.empty_text).visibility =
            if (data?.list?.isNotEmpty() == true) View.GONE else View.VISIBLE
    }

    private fun onWidgetClick(view: View, widget: AnalyticsWidget, position: Int) {
        prepareExitTransition()
        // Transition names are set on the tapped card's views just before the transaction, which
        // registers each view as a shared element under that name.
        val chartTransitionView = view.findViewById<View>(R.id.gradientChart).apply { transitionName = "chart_tr" }
        val labelTransitionView = view.findViewById<View>(R.id.textViewLabel).apply { transitionName = "label_tr" }
        val hostTransitionView = view.findViewById<View>(R.id.textViewHost).apply { transitionName = "host_tr" }
        val valueTransitionView = view.findViewById<View>(R.id.textViewValue).apply { transitionName = "value_tr" }
        // Runs on the parent's fragment manager. It replaces the content_fragment container with a
        // LiveChartFragment built from the widget, the parent and the position, and adds the
        // change to the back stack. Nothing happens if there is no parent or no manager.
        parentFragment?.let { it ->
            it.fragmentManager?.beginTransaction()
                ?.setReorderingAllowed(true)
                ?.addSharedElement(chartTransitionView, chartTransitionView.transitionName)
                ?.addSharedElement(labelTransitionView, labelTransitionView.transitionName)
                ?.addSharedElement(hostTransitionView, hostTransitionView.transitionName)
                ?.addSharedElement(valueTransitionView, valueTransitionView.transitionName)
                ?.replace(R.id.content_fragment, LiveChartFragment.newInstance(widget, it, position))
                ?.addToBackStack(null)?.commit()
        }
    }

    private fun prepareExitTransition() {
        // Set right before navigating, so the outgoing dashboard plays this transition.
        exitTransition = TransitionInflater.from(context).inflateTransition(R.transition.chart_exit_transition)
    }

    override fun scrollToTop() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.smoothScrollToPosition(0)
    }

    override val filterableViewModel: FilterableViewModel? get() {
        return viewModel
    }

    /**
     * Sorting is not offered here, while filtering uses the dashboard view model.
     */
    override val sortableViewModel: SortableViewModel? get() {
        return null
    }
}
