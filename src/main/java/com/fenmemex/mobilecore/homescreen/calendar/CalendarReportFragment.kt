/*
 * Shows a calendar report as a swipeable pager. It either takes ready-made data from its arguments
 * or loads the report through CalendarReportViewModel, using the identifiers in its arguments.
 * Each report state drives the UI: a spinner while refreshing, a toast on error, and the pager
 * with title and footer once data arrives. When the report needs runtime parameters, the query
 * form is opened, and its results come back through QARFormViewModel. Those results either refresh
 * the same view model with an extra URL suffix or close the screen.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.homescreen.qar.Canceled
import com.fenmemex.mobilecore.homescreen.qar.Params
import com.fenmemex.mobilecore.homescreen.qar.QARFormViewModel
import com.fenmemex.mobilecore.homescreen.qar.QARState
import com.fenmemex.mobilecore.homescreen.qar.QueryAtRuntimeFragment
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.mobilecore.kotlinextensions.popBackStack
import com.fenmemex.mobilecore.kotlinextensions.setUpToolbar
import com.fenmemex.mobilecore.linkfolders.AddToFolderDialog
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI
import com.fenmemex.mobilecore.linkfolders.ReportLink
import com.fenmemex.mobilecore.linkfolders.ViewLink

import java.util.Date

class CalendarReportFragment : Fragment(), CalendarPageListener, ViewPager.OnPageChangeListener {
    /**
     * Null until the user lands on a page. updateUI prefers it to the middle page, so rebuilding
     * the adapter after a refresh keeps the current position.
     */
    var selectedPage: Int? = null
    var qarFormViewModel: QARFormViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The form view model is scoped to this fragment, and every QARState it publishes goes to
        // onQARUpdate. updateUI also asks it whether the form may be shown.
        qarFormViewModel = ViewModelProvider(
            this,
            defaultViewModelProviderFactory
        ).get(QARFormViewModel::class.java)
            .also {
                observe(it.data, ::onQARUpdate)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.calendar_pager_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setUpToolbar(false)

        // Ready-made data skips loading entirely. Otherwise the arguments name the report to
        // fetch.
        val calendardata = arguments?.getParcelable<CalendarReportData.Data>("calendardata")
        if (calendardata != null) {
            updateUI(calendardata)
        } else {
            val (period, date, params) = getParamsFromArguments()

            // Same owner and class as in onQARUpdate, so this is the same view model instance, and
            // refresh there feeds this LiveData.
            val model = ViewModelProvider(this, defaultViewModelProviderFactory).get(CalendarReportViewModel::class.java)
            val liveData = model.getLiveData(params, date, period)
            // Observed with the view's lifecycle, so updates stop when the view is destroyed and
            // resume with the next view.
            observe(viewLifecycleOwner, liveData, ::updateUI)
        }
    }

    private fun updateUI(updated: CalendarReportData) {
        when (updated) {
            is CalendarReportData.Data -> {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.footerTextView).visibility =
                    if (updated.footer.isNotEmpty()) View.VISIBLE else View.GONE

                // A fresh adapter is built for each Data update, so every page is recreated from
                // the new data.
                val adapter = CalendarReportPagerAdapter(childFragmentManager, updated, arguments?.getString("viewId"))
                requireView().findViewById<ViewPager>(R.id.view_pager).adapter = adapter
                // With no page chosen yet it opens at count / 2, which is 100 / 2 = 50. The
                // adapter maps that position to the report date itself.
                requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(selectedPage ?: adapter.count / 2, false)

                requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title = updated.title
                requireView().findViewById<TextView>(R.id.footerTextView).text = updated.footer
                // Runs after the UI update so the quick-link menu can later find a numeric id.
                saveReportId(updated)
            }
            is CalendarReportData.Refreshing -> {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<ViewPager>(R.id.view_pager).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.footerTextView).visibility = View.GONE
            }
            is CalendarReportData.Error -> {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                Toast.makeText(context, updated.msg, Toast.LENGTH_LONG).show()
            }
            is CalendarReportData.QARNeeded -> {
                // The QARNeeded state is ignored when the view model is null or refuses to show
                // the form.
                if(qarFormViewModel?.shouldShowForm() == true) {
                    QueryAtRuntimeFragment.open(this, updated.reportId)
                }
            }
        }
    }

    private fun saveReportId(updated: CalendarReportData.Data) {
        // An existing id is never overwritten. Reports opened by ref or uuid gain the id returned
        // with their data, which add_to_quick_links reads.
        if (arguments?.getString("id") == null) {
            arguments?.putString("id", updated.reportId.toString())
        }
    }

    /**
     * Called by page fragments through CalendarPageListener. Each call moves one page with
     * animation.
     */
    override fun showNext() = requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(requireView().findViewById<ViewPager>(R.id.view_pager).currentItem + 1, true)

    override fun showPrevious() = requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(requireView().findViewById<ViewPager>(R.id.view_pager).currentItem - 1, true)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu, including the quick-link item, is inflated only when QuickLinksAPI allows it.
        if (QuickLinksAPI().shouldShowAddToQuickLinks()) {
            inflater.inflate(R.menu.graph_report_menu, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                popBackStack()
                super.onOptionsItemSelected(item)
            }
            R.id.add_to_quick_links -> {
                // A view id takes precedence over a report id. For example, viewId "12" with id
                // "7" adds a view link for 12. With neither present, the item is still consumed
                // but nothing opens.
                val viewId = arguments?.getString("viewId")?.toInt() ?: 0
                val reportId = arguments?.getString("id")?.toInt() ?: 0
                when {
                    viewId != 0 -> {
                        val title = requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)?.title?.toString()
                        AddToFolderDialog.newInstance(title, viewId, ViewLink).show(parentFragmentManager, "dialog")
                    }
                    // Only a positive report id qualifies, so the 0 used for a missing id is
                    // skipped.
                    reportId > 0 -> {
                        val title = requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)?.title?.toString()
                        AddToFolderDialog.newInstance(title, reportId, ReportLink).show(parentFragmentManager, "dialog")
                    }
                    else -> {
                    }
                }
                // Returned for every branch, so the selection always counts as handled.
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Bundle.getLong yields 0 for a missing key, so 0 is treated as "no date".
     */
    private fun Long.zeroToNull() = if (this == 0L) null else this

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the removal in onDestroyView so the listener lives exactly as long as the
        // view.
        requireView().findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<ViewPager>(R.id.view_pager).removeOnPageChangeListener(this)
    }

    /*
     * OnPageChangeListener
     */
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Remembered so the next Data update reopens this page instead of the middle one.
     */
    override fun onPageSelected(position: Int) {
        selectedPage = position
    }

    /**
     * Target precedence is reportRef, then uuid, then numeric ids. The period is upper-cased to
     * match enum names, so "week" becomes WEEK. The view id comes from the feedaggregation
     * argument and becomes null when it is not numeric.
     */
    private fun getParamsFromArguments(): Triple<CalendarPageViewModel.TimePeriod?,Date?,CalendarParams> {
        val reportId = arguments?.getString("id")
        val viewId = arguments?.getString("feedaggregation")?.toIntOrNull()
        val reportRef = arguments?.getString("reportRef")
        val uuid = arguments?.getString("uuid")
        val period = arguments?.getString("period")?.toUpperCase()?.let { CalendarPageViewModel.TimePeriod.valueOf(it) }
        val date = arguments?.getLong("date")?.zeroToNull()?.let(::Date)
        return Triple(
            period,
            date,
            when {
                reportRef != null -> CalendarParams.Ref(reportRef)
                uuid != null -> CalendarParams.UUID(uuid)
                else -> CalendarParams.Ids(reportId ?: "", viewId)
            }
        )
    }

    /**
     * Parameters are read again from the current arguments, so an id stored by saveReportId is
     * included when the ids form is used.
     */
    fun onQARUpdate(state: QARState) {
        when(state) {
            is Params -> {
                val (period, date, params) = getParamsFromArguments()
                val model = ViewModelProvider(this, defaultViewModelProviderFactory).get(CalendarReportViewModel::class.java)
                // Refreshing the shared model publishes Refreshing and then new data through the
                // LiveData observed in onActivityCreated.
                model.refresh(params, date, period, state.urlSuffix)
            }
            is Canceled -> {
                // Cancelling the form leaves the report screen entirely.
                popBackStack()
            }
        }
    }
}
