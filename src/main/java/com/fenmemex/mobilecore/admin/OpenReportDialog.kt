/*
 * Asks the user to confirm opening a report, then fetches its URL off the main thread and opens
 * it. The id and name travel in the arguments, are read in onCreate with saved state taking
 * precedence, and are written back in onSaveInstanceState so they survive re-creation. A positive
 * click starts runReportAsync, which runs loadReportUrl on a one-off executor thread and returns
 * to the UI thread to launch OpenURLBehaviour.
 */
package com.fenmemex.mobilecore.admin

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.ReportData
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.RequestParams
import com.fenmemex.mobilecore.client.toJSONObject
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour
import java.util.concurrent.Executors

class OpenReportDialog: DialogFragment() {
    companion object {
        const val NAME = "report_name"
        const val ID_KEY = "report_id"
        fun newInstance(report: ReportData) = OpenReportDialog().apply {
            arguments = Bundle().apply {
                putInt(ID_KEY, report.id)
                putString(NAME, report.name)
            }
        }
    }

    var reportId: Int = 0
    var reportName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments; with neither present, the id falls back to 0 and the
        // name to an empty string.
        reportId = savedInstanceState?.getInt(ID_KEY) ?: arguments?.getInt(ID_KEY) ?: 0
        reportName = savedInstanceState?.getString(NAME) ?: arguments?.getString(NAME) ?: ""
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ID_KEY, reportId)
        outState.putString(NAME, reportName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
                .setTitle(reportName)
                .setMessage(getString(R.string.preview_report_warning))
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    runReportAsync()
                }
                .setNegativeButton(android.R.string.no, null)
                .create()
    }

    private fun runReportAsync() {
        // The activity is captured now so the background task can still reach it after the dialog
        // closes; if the fragment is detached, nothing is requested.
        val activity = activity ?: return
        Toast.makeText(activity, R.string.loading, Toast.LENGTH_SHORT).show()
        val task = Runnable {
            // With no URL the task ends quietly, leaving only the loading toast.
            val reportUrl = loadReportUrl() ?: return@Runnable
            activity.runOnUiThread{
                // Only open the report if the activity is still visible
                activity.lifecycle.run {
                    if (currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        OpenURLBehaviour(reportUrl).performAction(activity)
                    }
                }
            }
        }
        // Calling shutdown after submit lets the single task finish and then ends the thread, so
        // each call gets its own short-lived thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit(task)
        executor.shutdown()
    }

    /**
     * Walks results[0].rows[0].url in the reply; a missing level or a reply that does not parse
     * returns null. The request uses SSO authentication and returns the text directly, which is
     * why it runs inside the background task.
     */
    internal fun loadReportUrl(): String? {
        val params = RequestParams().setParameter("ReportPage", null).setParameter("reportid", -49).setParameter("tableid", 11)
                .setParameter("template", "reports/jsonlist").setParameter("SearchId", reportId).setParameter("noredirect", "true")
        NetInteract.getInstance().requestTmtrackText(params, NetInteract.AuthType.SSO).toJSONObject()?.run {
            optJSONArray("results")?.run {
                optJSONObject(0)?.run {
                    optJSONArray("rows")?.run {
                        optJSONObject(0)?.run {
                            return optString("url")
                        }
                    }
                }
            }
        }
        return null
    }
}
