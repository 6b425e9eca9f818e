/*
 * Shows one analytics widget as a full-screen live chart, reached through a shared-element
 * transition from the fragment passed in as target. The widget and its list position come in
 * through newInstance, with the position stored as the target request code. Once the activity
 * exists, the dashboard view model is fetched from the target fragment's scope and observed, so
 * later list updates at that position redraw the same views. The toolbar's own title and subtitle
 * TextViews are mapped to fixed transition names so they animate from the previous screen. The
 * options menu and a chart tap switch chart display modes and toolbar visibility.
 */
package com.fenmemex.mobilecore.admin

import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.AnalyticsWidget
import com.fenmemex.mobilecore.admin.data.ListEvent
import com.fenmemex.mobilecore.admin.view.MinimalChart
import com.fenmemex.mobilecore.kotlinextensions.hideAnimated
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.mobilecore.kotlinextensions.popBackStack
import com.fenmemex.mobilecore.kotlinextensions.setUpToolbar
import com.fenmemex.mobilecore.kotlinextensions.showAnimated

class LiveChartFragment : Fragment() {
    companion object {
        /**
         * The target fragment set here must own the AnalyticsDashboardViewModel, because
         * onActivityCreated reads it back with !! as the view model scope; position becomes the
         * request code that selectedIndex returns, e.g. position 3 makes updateUI watch list index
         * 3.
         */
        fun newInstance(widget: AnalyticsWidget, modelScopeFragment: Fragment, position: Int): LiveChartFragment {
            val fragment = LiveChartFragment()
            fragment.widget = widget
            fragment.setTargetFragment(modelScopeFragment, position)
            return fragment
        }
    }

    private var viewModel: AnalyticsDashboardViewModel? = null

    // The widget's position is carried as the target request code
    private val selectedIndex: Int
        get() = targetRequestCode

    /**
     * Set only by newInstance or by the first fill in updateUI; it is not put in arguments or
     * saved state, so after re-creation it is null until the observed list provides the entry at
     * selectedIndex.
     */
    private var widget: AnalyticsWidget? = null
    /**
     * Resolved once when the fragment object is constructed; used as the chart accent for widgets
     * that are not valid.
     */
    private val colorInvalid = ContextCompat.getColor(RunningApp.getContext(), R.color.empty_required_label)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.live_chart_fragment, container, false)
        // The enter transition and its callback are registered before the view is returned, so
        // they are in place when shared elements are mapped.
        prepareSharedElementTransition()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Draws the widget handed to newInstance at once; when it is null, the first observed data
        // fills the view instead.
        widget?.let { updateView(it) }
        requireView().findViewById<MinimalChart>(R.id.gradientChart).setGridLabels(true)
        requireView().findViewById<MinimalChart>(R.id.gradientChart).setGridLines(true)
        // Tapping the chart slides the toolbar out when visible and back in otherwise.
        requireView().findViewById<MinimalChart>(R.id.gradientChart).setOnClickListener {
            val v = requireView().findViewById<Toolbar>(R.id.toolbar)
            if (v.visibility == View.VISIBLE) {
                v.hideAnimated(R.anim.slide_and_fade_out_to_top)
            } else {
                v.showAnimated(R.anim.slide_and_fade_in_from_top)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is shared with the target fragment
        viewModel = ViewModelProvider(targetFragment!!, targetFragment!!.defaultViewModelProviderFactory).get(AnalyticsDashboardViewModel::class.java).let { vm ->
            observe(vm.getWidgetsData(), ::updateUI)
            vm
        }
        setUpToolbar(false)
    }

    /**
     * Two cases: an Updated event for exactly selectedIndex redraws from the list (Updated at 2
     * with selectedIndex 2 redraws, Updated at 5 is ignored); otherwise, only while widget is
     * still null, the entry at selectedIndex is stored and drawn. Null data or an index past the
     * list end leaves the view unchanged.
     */
    private fun updateUI(data: AnalyticsDashboardViewModel.WidgetsData?) {
        if (data?.lastEvent is ListEvent.Updated && (data.lastEvent as ListEvent.Updated).position == selectedIndex) {
            data.list.getOrNull(selectedIndex)?.let {
                updateView(it)
            }
        } else if (widget == null) {
            // apply returns the possibly null entry, so widget stays null and the next emission
            // tries again when the index is not yet in the list.
            widget = data?.list?.getOrNull(selectedIndex).apply {
                if (this != null) {
                    updateView(this)
                }
            }
        }
    }

    /**
     * Copies the widget into the views; a valid widget uses the chart's primary color and hides
     * the valid-range row, an invalid one uses colorInvalid and shows it.
     */
    private fun updateView(widget: AnalyticsWidget) {
        requireView().findViewById<Toolbar>(R.id.toolbar).title = widget.label()
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = widget.host()
        requireView().findViewById<TextView>(R.id.textViewValue).text = "${widget.value} ${widget.yText}"
        requireView().findViewById<TextView>(R.id.validRangeValue).text = widget.validRange
        if (widget.isValid) {
            requireView().findViewById<MinimalChart>(R.id.gradientChart).setAccentColor(requireView().findViewById<MinimalChart>(R.id.gradientChart).primaryColor)
            requireView().findViewById<TextView>(R.id.validRangeLabel).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.validRangeValue).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<MinimalChart>(R.id.gradientChart).setAccentColor(colorInvalid)
            requireView().findViewById<TextView>(R.id.validRangeLabel).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.validRangeValue).visibility = View.VISIBLE
        }
        // A null maxDisplayValue is passed on as null; toFloat runs only when a value is present.
        requireView().findViewById<MinimalChart>(R.id.gradientChart).setFixedMaxValue(widget.maxDisplayValue?.toFloat())
        requireView().findViewById<MinimalChart>(R.id.gradientChart).setChartValues(widget.history)
    }

    private fun prepareSharedElementTransition() {
        val transition = TransitionInflater.from(context).inflateTransition(R.transition.chart_transition)
        sharedElementEnterTransition = transition
        setEnterSharedElementCallback(object : SharedElementCallback() {
            // Names are set at mapping time because the toolbar's text views are created
            // internally; a view that cannot be found is left out of the map.
            override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
                val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
                val textViews = findTitleAndSubtitle(toolbar)
                val title = textViews.first
                val subtitle = textViews.second
                title?.run {
                    transitionName = "label_tr"
                    sharedElements?.put("label_tr", this)
                }
                subtitle?.run {
                    transitionName = "host_tr"
                    sharedElements?.put("host_tr", this)
                }
            }
        })
    }

    /**
     * Finds the title and subtitle views by comparing each TextView child's text with
     * toolbar.title and toolbar.subtitle; if both texts are equal, the first branch wins and
     * subtitle stays null.
     */
    private fun findTitleAndSubtitle(toolbar: Toolbar): Pair<TextView?, TextView?> {
        var title: TextView? = null
        var subtitle: TextView? = null
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            if (view is TextView) {
                when (view.text) {
                    toolbar.title -> title = view
                    toolbar.subtitle -> subtitle = view
                }
            }
        }
        return Pair(title, subtitle)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.admin_live_chart, menu)
    }

    /**
     * Check marks are read back from the chart each time the menu is prepared, so they match its
     * current modes.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.grid)?.run {
            isChecked = requireView().findViewById<MinimalChart>(R.id.gradientChart).getGridLines()
        }
        menu.findItem(R.id.smoothing)?.run {
            isChecked = requireView().findViewById<MinimalChart>(R.id.gradientChart).getSmoothing()
        }
        menu.findItem(R.id.fixed_scale)?.run {
            isChecked = requireView().findViewById<MinimalChart>(R.id.gradientChart).getFixedScale()
        }
    }

    /**
     * Each toggle returns the chart's new state, which becomes the item's check mark; handled
     * items return true, others go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                popBackStack()
            }

            R.id.grid -> {
                item.isChecked = requireView().findViewById<MinimalChart>(R.id.gradientChart).toggleGridLines()
            }

            R.id.smoothing -> {
                item.isChecked = requireView().findViewById<MinimalChart>(R.id.gradientChart).toggleSmotthing()
            }

            R.id.fixed_scale -> {
                item.isChecked = requireView().findViewById<MinimalChart>(R.id.gradientChart).toggleFixedScale()
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }
}
