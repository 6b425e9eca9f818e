package com.fenmemex.mobilecore.homescreen.qar

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.StringUtil
import com.fenmemex.mobilecore.homescreen.NavigationDrawer

/**
 * What the query-at-runtime (report parameters) form tells the report screen: ShouldOpen asks to
 * show the form, Params carries the parameters to append to the report URL, Canceled ends the report.
 */
abstract class QARState

data class Params(val urlSuffix: String) : QARState()

object Canceled : QARState()

/**
 * The server names this command in a report page that waits for its runtime parameters.
 */
private const val QAR_MARKER = "getreportruntimeparameters"

/**
 * Parameters forms are asked from servers of this version on.
 */
private const val QAR_SUPPORTED_VERSION = "11.04"

fun serverSupportsQAR(): Boolean = NavigationDrawer.serverNotOlderThen(QAR_SUPPORTED_VERSION)

/**
 * True when the answer is the page of a report that needs runtime parameters instead of the report.
 */
fun isQARByAnswer(answer: String?): Boolean =
    answer != null && answer.contains(QAR_MARKER, ignoreCase = true)

/**
 * The report id the parameters page gives (`nReportId = <id>;`), or null.
 */
fun getReportIdByAnswer(answer: String?): String? =
    answer?.let { StringUtil.subStringOrNull(it, "nReportId = ", ";")?.trim() }

/**
 * Tells the user when a report needs runtime parameters that this server cannot give a form for.
 * May be called from any thread.
 */
fun toastIfQARNotSupported(answer: String?) {
    if (isQARByAnswer(answer) && !serverSupportsQAR()) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(RunningApp.getContext(), R.string.qar_not_supported, Toast.LENGTH_LONG).show()
        }
    }
}
