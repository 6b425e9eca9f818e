package com.fenmemex.mobilecore.admin

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.StatisticsChartData
import com.fenmemex.mobilecore.admin.data.StatisticsChartType
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.mobilecore.kotlinextensions.withViewModel
import org.json.JSONObject

/**
 * One runtime statistics chart (applications, orchestrations or report graph). The chart is drawn
 * by the page assets/rt_statistics/chart.html in a WebView: once the page has loaded, the view
 * model hands its data again, and each loaded data set goes to the page's showChart.
 * The FAB opens the statistics filter for this chart's view model. As on the reports table page,
 * the report type is the action bar's subtitle while this page is shown.
 */
class RuntimeStatisticsChartFragment : Fragment(), SystemAnalyticsFragment.CanScrollToTop, RuntimeStatisticsViewModelProvider {

    lateinit var viewModel: RuntimeStatisticsChartViewModel

    /**
     * Set when the page has loaded; data that arrives before is shown once the page asks for it.
     */
    private var pageReady = false

    var subtitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu runs when this page is shown, which sets its subtitle.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rt_statistics_chart, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pageReady = false
        view.findViewById<WebView>(R.id.chart_web_view).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    pageReady = true
                    if (::viewModel.isInitialized) {
                        viewModel.notifyReadyToConsumeData()
                    }
                }
            }
            loadUrl(CHART_PAGE)
        }
        view.findViewById<FloatingActionButton>(R.id.fab_button).setOnClickListener {
            StatisticsFilterFragment.show(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val type = StatisticsChartType.valueOf(requireArguments().getString(TYPE)!!)
        viewModel = withViewModel({ RuntimeStatisticsChartViewModel.newInstance(type) }) {
            this@RuntimeStatisticsChartFragment.observe(data, ::updateUI)
        }
    }

    private fun updateUI(chartData: StatisticsChartData?) {
        val view = view ?: return
        chartData ?: return
        updateSubtitle(chartData.params.reportType.name)
        val loading = chartData.state == StatisticsChartData.State.LOADING
        view.findViewById<View>(R.id.progress).visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            return
        }
        // loadData gives null when the answer is no JSON, and the text "null" when it has no content.
        val noData = chartData.state == StatisticsChartData.State.ERROR || chartData.data == null || chartData.data == "null"
        view.findViewById<TextView>(R.id.empty_text).visibility = if (noData) View.VISIBLE else View.GONE
        view.findViewById<WebView>(R.id.chart_web_view).visibility = if (noData) View.INVISIBLE else View.VISIBLE
        if (!noData && pageReady) {
            val reportType = chartData.params.reportType
            view.findViewById<WebView>(R.id.chart_web_view).evaluateJavascript(
                "showChart(${JSONObject.quote(reportType.name)}, ${JSONObject.quote(reportType.graphLabel)}, ${chartData.data})", null)
        }
    }

    private fun updateSubtitle(reportType: String) {
        subtitle = reportType
        // Only the page whose menu is visible writes to the shared action bar.
        if (isMenuVisible) {
            (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subtitle
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subtitle
    }

    override fun scrollToTop() {
        view?.findViewById<WebView>(R.id.chart_web_view)?.scrollTo(0, 0)
    }

    /**
     * This throws if read before onActivityCreated has assigned viewModel.
     */
    override val rtViewModel: RuntimeStatisticsViewModelInterface
        get() = viewModel

    companion object {
        private const val TYPE = "chart_type"
        private const val CHART_PAGE = "file:///android_asset/rt_statistics/chart.html"

        fun newInstance(type: StatisticsChartType) = RuntimeStatisticsChartFragment().apply {
            arguments = Bundle().apply {
                putString(TYPE, type.name)
            }
        }
    }
}
