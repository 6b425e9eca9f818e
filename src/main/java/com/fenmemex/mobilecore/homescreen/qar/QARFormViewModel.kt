package com.fenmemex.mobilecore.homescreen.qar

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds a report screen's runtime parameters and the state of its parameters form. The screen
 * observes data: ShouldOpen (show the form), Params (reload with getParams()), Canceled (leave).
 */
class QARFormViewModel : ViewModel() {

    private val state = MutableLiveData<QARState>()
    val data: LiveData<QARState> = state

    /**
     * The URL suffix from the form, "" until the user gave parameters.
     */
    private var urlSuffix = ""

    /**
     * True from the moment the form is asked for until the user answers it.
     */
    private var started = false

    fun getParams(): String = urlSuffix

    fun hasParams(): Boolean = urlSuffix.isNotEmpty()

    fun isStarted(): Boolean = started

    fun shouldShowForm(): Boolean = !started

    fun showForm() {
        started = true
    }

    /**
     * Looks at a report answer (on any thread); a page that asks for runtime parameters opens the form.
     */
    fun handleAnswer(answer: String?, fragment: Fragment) {
        if (isQARByAnswer(answer) && serverSupportsQAR() && shouldShowForm()) {
            started = true
            state.postValue(ShouldOpen(getReportIdByAnswer(answer) ?: fragment.arguments?.getString("id")))
        }
    }

    fun setParams(params: String) {
        urlSuffix = params
        started = false
        state.value = Params(params)
    }

    fun cancel() {
        started = false
        state.value = Canceled
    }
}
