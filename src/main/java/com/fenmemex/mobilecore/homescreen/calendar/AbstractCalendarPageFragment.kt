/*
 * Base fragment for one calendar page. It builds a CalendarPageViewModel from report data in its
 * arguments and passes updateUI as the callback for that model's live data. Subclasses supply
 * showData, hideData and the formatter used for the date header. The next and previous arrows call
 * a listener that is set in onAttach and cleared in onDetach.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.kotlinextensions.observe

import java.text.SimpleDateFormat

abstract class AbstractCalendarPageFragment : Fragment() {
    /**
     * This is assigned only when the arguments carry report data, and reading it before that
     * throws.
     */
    lateinit var viewModel: CalendarPageViewModel
    var progressBarView: View? = null
    var listener: CalendarPageListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
	super.onActivityCreated(savedInstanceState)

	getCalendarReportData()?.let {
	    // The factory hands the report data to the view model. ViewModelProvider calls it only
	    // when no view model is stored for this fragment yet.
	    val calendarPageViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
		override fun <U : ViewModel> create(modelClass: Class<U>): U {
		    return CalendarPageViewModel(it) as U
		}
	    })[CalendarPageViewModel::class.java]
	    observe(viewLifecycleOwner, calendarPageViewModel.getLiveData(), ::updateUI)
	    viewModel = calendarPageViewModel
	} ?: run {
	    Log.e("Calendar", "PageFragment with no initial data")
	}

	view!!.findViewById<ImageView>(R.id.next).setOnClickListener {
	    listener?.showNext()
	}
	view!!.findViewById<ImageView>(R.id.previous).setOnClickListener { listener?.showPrevious() }
    }

    private fun updateUI(calendarData: CalendarData) {
	// Data shows the header, the arrows and the content. Refreshing hides them and shows the
	// progress bar. Error only hides the progress bar and shows a toast, which leaves the other
	// views as they were.
	if (calendarData is CalendarData.Data) {
	    progressBarView?.visibility = View.GONE
	    view!!.findViewById<ImageView>(R.id.next).visibility = View.VISIBLE
	    view!!.findViewById<ImageView>(R.id.previous).visibility = View.VISIBLE
	    view!!.findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
	    view!!.findViewById<TextView>(R.id.textView).text = formatter.format(calendarData.date)
	    showData(calendarData)
	} else if (calendarData is CalendarData.Refreshing) {
	    progressBarView?.visibility = View.VISIBLE
	    view!!.findViewById<ImageView>(R.id.next).visibility = View.GONE
	    view!!.findViewById<ImageView>(R.id.previous).visibility = View.GONE
	    view!!.findViewById<TextView>(R.id.textView).visibility = View.GONE
	    hideData()
	} else if (calendarData is CalendarData.Error) {
	    progressBarView?.visibility = View.GONE
	    Toast.makeText(context, calendarData.msg, Toast.LENGTH_LONG).show()
	}
    }

    override fun onAttach(context: Context) {
	super.onAttach(context)
	// This is null when the fragment has no parent or the parent does not implement
	// CalendarPageListener, and the arrows then do nothing.
	listener = parentFragment as? CalendarPageListener
    }

    override fun onDetach() {
	super.onDetach()
	listener = null
    }

    fun getCalendarReportData(): CalendarReportData.Data? {
	return arguments?.getParcelable("calendardata")
    }

    abstract fun showData(calendarData: CalendarData.Data)
    abstract fun hideData()
    abstract val formatter: SimpleDateFormat
}
