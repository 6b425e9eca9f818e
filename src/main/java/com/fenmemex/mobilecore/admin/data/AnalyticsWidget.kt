/*
 * Keeps a widget's latest raw value and a rolling history of its numeric readings, capped at 60;
 * text that fails float parsing still updates value but leaves the history unchanged.
 */
package com.fenmemex.mobilecore.admin.data

import android.util.Log

class AnalyticsWidget(var label: DataPair, val host: DataPair) {
    var value = ""
    var isValid = true
    var markedToDelete = false
    var yText = ""
    var validRange: String? = null
    var refresh = true
    var maxDisplayValue: Int? = null
    private val maxHistorySize: Int = 60
    var history: List<Float> = mutableListOf()

    fun addValue(value: String) {
        this.value = value
        try {
            val valueFloat = value.toFloat()
            val temp = mutableListOf(*history.toTypedArray(), valueFloat)
            // With 60 entries already held, a 61st reading drops the oldest, so the newest 60
            // remain.
            history = temp.takeLast(maxHistorySize)
        } catch (e: NumberFormatException) {
            Log.e("Analytics", "value", e)
        }
    }

    fun label(): String = label.display

    fun host(): String = host.display
}
