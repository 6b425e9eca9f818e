/*
 * Builds and shows a form of a report's runtime parameters, then turns the user's answers into a
 * query string for a shared QARFormViewModel. newInstance copies the report id, reference and
 * title from the launching fragment's arguments and, if that fragment is at least CREATED,
 * attaches its view model. show swaps this form into the content area and tells the view model.
 * getUrl picks the endpoint to load; the FAB collects and encodes the field values and pops the
 * form, while closing the form cancels through the view model.
 */
package com.fenmemex.mobilecore.homescreen.qar

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.JsonFormParser
import com.fenmemex.mobilecore.client.UrlParser
import com.fenmemex.mobilecore.form.DependenciesManager
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.fields.FieldValue
import com.fenmemex.mobilecore.form.fields.MultiSelectionFieldValue
import com.fenmemex.mobilecore.kotlinextensions.popBackStack

open class QueryAtRuntimeFragment : FormFragment() {

    val reportId: String?
        get() = arguments?.getString("id")

    val reportRef: String?
        get() = arguments?.getString("ReportRef")

    var viewModel: QARFormViewModel? = null

    fun show(fragmentManager: FragmentManager?) {
        fragmentManager
            ?.beginTransaction()
            ?.replace(R.id.content_fragment, this, "form")
            ?.addToBackStack(null)
            ?.commitAllowingStateLoss()

        viewModel?.showForm()
    }

    override fun createJsonFormParser(): JsonFormParser = QARFromParser()

    override fun createDependenciesManager(): DependenciesManager = QARDependenciesManager(this)

    /**
     * reportId takes precedence over reportRef, and only the reference is URI-encoded; with
     * neither, an error is logged and an empty path is returned.
     */
    override fun getUrl(): String {
        return if (reportId != null)
            "/tmtrack/tmtrack.dll?JSONPage&Command=getreportruntimeparameters&reportid=$reportId"
        else if (reportRef != null)
            "/tmtrack/tmtrack.dll?JSONPage&Command=getreportruntimeparameters&ReportRef=${Uri.encode(reportRef)}"
        else {
            Log.e("QAR", "no reportId and reportRef for QAR form")
            ""
        }
    }

    override fun checkMobileSupport() {}

    override fun getFormTitle(): String {
        return arguments?.getString("title")
            ?: (jsonFormParser as? QARFromParser)?.title
            ?: ""
    }

    override fun isSimplifiedPrefEnabled() = false

    override fun closeFormFragment() {
        viewModel?.cancel()

        super.closeFormFragment()
    }

    /**
     * The params are handed to the view model before the back stack is popped, so they are set
     * before the form leaves the screen.
     */
    override fun onFABPressed() {
        viewModel?.setParams(generateParamsString())

        hideSoftKeyboard()

        popBackStack()
    }

    /**
     * Example: a field F1 and a multi-selection F2 with two choices give
     * "&HasRuntimeParams=1&F1=v&F2=x&F2=y&projectid=P&tableId=T", where each value is the
     * URI-encoded JSON from valueToJson; the leading '&' lets it be appended to an existing query.
     */
    private fun generateParamsString(): String {
        val params = container.collectValues()
            .toList()
            .fold(ArrayList<Pair<String, FieldValue>>()) { list, pair ->
                val value = pair.second
                val params = if (value is MultiSelectionFieldValue) map(value, pair.first) else listOf(pair)
                list.addAll(params)
                list
            }
            .joinToString("&") { "${it.first}=${it.second.toParam()}" }

        val allParams = "&HasRuntimeParams=1&$params&projectid=$projectId&tableId=$tableId"
        Log.d("QAR", "params: $allParams")
        return allParams
    }

    private fun map(
        value: MultiSelectionFieldValue,
        id: String
    ): List<Pair<String, FieldValue>> {
        // An empty selection still sends a flag: id F12 yields h12 with value "1", and every 'F'
        // in the id is replaced, not just the first.
        return if (value.isEmpty())
            listOf(Pair(id.replace('F', 'h'), FieldValue("1"))) // empty selection: 'F' in the id becomes 'h'
        else
            value.selectedValues.map { Pair(id, it) } // one pair per selected value
    }

    private fun FieldValue.toParam(): String {
        val json = jsonFormParser.valueToJson(this, false)
        return Uri.encode(json.toString())
    }

    companion object {
        @JvmStatic
        fun newInstance(reportId: String?, target: Fragment): QueryAtRuntimeFragment {
            val fragment = QueryAtRuntimeFragment()

            fragment.arguments = Bundle().apply {
                // put reportId and reportRef
                putString("id", reportId ?: getReportId(target))
                putString("ReportRef", getRef(target))
                putString("title", target.arguments?.getString("title"))
            }

            // Retaining the instance keeps the viewModel field, which is not in the arguments,
            // across configuration changes.
            fragment.retainInstance = true

            // If the target is not yet CREATED, viewModel stays null, so showForm, setParams and
            // cancel silently do nothing through the safe calls.
            if (target.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                fragment.viewModel = ViewModelProviders.of(target).get(QARFormViewModel::class.java)
            }

            return fragment
        }

        private fun getReportId(fragment: Fragment): String? {
            // find reportId in fragment args
            val id = fragment.arguments?.getString("id")
            if (id != null) return id
            return fragment
                .arguments
                ?.stringParam("ReportId")
        }

        private fun getRef(fragment: Fragment): String? {
            return fragment.arguments?.stringParam("reportRef")
        }

        private fun Bundle.stringParam(name: String): String? {
            // A direct argument wins; otherwise the named query parameter is parsed out of the
            // "url" argument, and null results if neither exists.
            return getString(name) ?: getString("url")?.let { UrlParser.getParam(it, name) }
        }

        @JvmStatic
        @JvmOverloads
        fun open(target: Fragment, reportId: String? = null) {
            newInstance(reportId, target).show(target.fragmentManager)
        }
    }
}
