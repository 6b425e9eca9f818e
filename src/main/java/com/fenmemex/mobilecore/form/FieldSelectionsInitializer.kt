/*
 * Finds a selection field's single-selection value by id, fetching the field's list of choices
 * from DependenciesManager once and caching it per field id. Lookups go through
 * findSingleSelectionValueById, which finds the field in the form items, fills the cache on first
 * use, then searches the cached list.
 */
package com.fenmemex.mobilecore.form

import android.util.SparseArray
import com.fenmemex.mobilecore.form.containers.Container
import com.fenmemex.mobilecore.form.fields.FieldValue
import com.fenmemex.mobilecore.form.fields.SelectionField
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue
import java.util.ArrayList

class FieldSelectionsInitializer(items: ArrayList<FormItem>, private val dependenciesManager: DependenciesManager) {
    val items = items
    var cache: SparseArray<List<SingleSelectionFieldValue>?> = SparseArray()

    /**
     * Returns null if the field is missing, is not a SelectionField, has no choices, or has no
     * choice with this id.
     */
    fun findSingleSelectionValueById(valueId: Int, fieldId: Int): SingleSelectionFieldValue? {
        val field = Container.findField(fieldId, items)
        if (field is SelectionField) {
            val selections = getSelections(field, fieldId)
            return selections?.firstOrNull { it.id == valueId }
        }
        return null
    }

    private fun getSelections(field: SelectionField, fieldId: Int): List<SingleSelectionFieldValue>? {
        // Only non-null entries count as cached, so a field whose lookup gave null is asked again
        // on every call.
        if (cache.get(fieldId) == null) cache.put(fieldId, findSelections(field))
        return cache.get(fieldId)
    }

    private fun findSelections(field: SelectionField): List<SingleSelectionFieldValue>? {
        // Asks with an empty string, takes the entry stored under the field's own id, and keeps
        // only its SingleSelectionFieldValue items.
        return (dependenciesManager.getSelections(field, "").get(field.fieldId) as ArrayList<FieldValue>?)?.filterIsInstance<SingleSelectionFieldValue>()
    }
}
