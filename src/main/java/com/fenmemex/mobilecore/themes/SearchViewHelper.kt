package com.fenmemex.mobilecore.themes

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.SearchView
import com.fenmemex.mobilecore.R

/*
Helper functions for finding views inside a [SearchView]; when the view is not found by id, the identifier
named by the alternate id is looked up in the resources instead.
*/

fun findInSearchViewById(searchView: SearchView, viewId: Int, alternateId: String): View? {
    val view = searchView.findViewById<View>(viewId)
    // getIdentifier with null type and package takes both from the full "android:id/..." name and
    // returns 0 when no such resource exists.
    return view ?: searchView.findViewById(searchView.resources.getIdentifier(alternateId, null, null))
}

fun findTextView(searchView: SearchView): AutoCompleteTextView? =
        findInSearchViewById(searchView, R.id.search_src_text, "android:id/search_src_text") as? AutoCompleteTextView

fun findPlate(searchView: SearchView): View? =
        findInSearchViewById(searchView, R.id.search_plate, "android:id/search_plate")
