/*
 * Supplies the choices of a selection field on a report's runtime-parameters form. It adds the
 * typed text and the report's identity to the field's own request parameters, sends them with
 * requestTmtrackText, and parses the answer into search results.
 */
package com.fenmemex.mobilecore.homescreen.qar

import android.util.SparseArray
import com.fenmemex.mobilecore.client.JsonFormParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.form.DependenciesManager
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.fields.FieldValue
import com.fenmemex.mobilecore.form.fields.SelectionField

/**
 * Selections of a report's runtime parameters: the parameters form has no item, so its selection
 * requests name the report they filter.
 */
class QARDependenciesManager(form: FormFragment) : DependenciesManager(form) {

    override fun getSelections(field: SelectionField, formula: CharSequence): SparseArray<ArrayList<FieldValue>> {
        val params = field.selectionsParams.setParameter("keywords", formula.toString())
        val qar = form as? QueryAtRuntimeFragment
        // reportId is used when set, and reportRef only when reportId is null; on any other
        // fragment neither is added.
        qar?.reportId?.let { params.setParameter("reportid", it) }
            ?: qar?.reportRef?.let { params.setParameter("ReportRef", it) }
        val answer = NetInteract.getInstance().requestTmtrackText(params, NetInteract.AuthType.SSO)
        return JsonFormParser.parseSearchResults(answer)
    }
}
