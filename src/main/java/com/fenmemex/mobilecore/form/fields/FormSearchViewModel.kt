/*
 * Holds the option list and the multi-selection state for a selection field screen. getSelections
 * starts a single background load the first time it is called and returns searchResults. The load
 * runs on a single-thread executor, fetches or copies the options, puts any checked values in
 * front, and posts the list. Checked values live in a separate LiveData that initCheckedItems
 * creates, so isChecked, toggle, clearCheckedItems and checkedResult only act once
 * initCheckedItems has run.
 */
package com.fenmemex.mobilecore.form.fields

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenmemex.mobilecore.form.DependenciesManager
import java.util.concurrent.Executors

class FormSearchViewModel : ViewModel() {
    var lastQuery: CharSequence? = null
    private var checkedItems: MutableLiveData<MultiSelectionFieldValue>? = null
    private var searchResults = MutableLiveData<ArrayList<FieldValue>>()

    fun getSelections(dependenciesManager: DependenciesManager, field: SelectionField, query: CharSequence?): LiveData<ArrayList<FieldValue>> {
        if(!initialized) {
            loadSelectionsAsync(dependenciesManager, field, query)
            this.initialized = true
        }
        return searchResults
    }

    var initialized = false

    private val executor = Executors.newSingleThreadExecutor()

    override fun onCleared() {
        executor.shutdown()
        super.onCleared()
    }

    fun loadSelectionsAsync(dependenciesManager: DependenciesManager, field: SelectionField, query: CharSequence?) {
        executor.submit(object : Runnable {
            override fun run() {
                loadSelections(dependenciesManager, field, query)
            }
        })
    }

    fun loadSelections(dependenciesManager: DependenciesManager, field: SelectionField, query: CharSequence?) {
        // A repeated non-null query returns early. For example, "ab" followed by "ab" loads only
        // once. A null query always reloads.
        if (lastQuery != null && query == lastQuery) return
        lastQuery = query;
        // A searchable field looks up its own id in the map returned by dependenciesManager, and a
        // null map or a missing key gives an empty list. Any other field uses a copy of its static
        // items.
        val results = if (field.isSearchable) dependenciesManager.getSelections(field, query ?: "")?.get(field.getFieldId()) ?: ArrayList<FieldValue>() else ArrayList(field.items)
        // postValue is used because this runs on the executor thread, not the main thread.
        searchResults.postValue(merge(results))
    }

    fun initCheckedItems(field: MultiSelectionField): MutableLiveData<MultiSelectionFieldValue>? {
        if (checkedItems == null) {
            checkedItems = MutableLiveData()
            val value = field.valueCopy
            // A stored value that is empty is replaced by a fresh value from field.newValue().
            if (value != null && value.isEmpty())
                clearCheckedItems(field)
            else
                checkedItems?.postValue(value)
        }
        return checkedItems
    }

    fun isChecked(value: FieldValue): Boolean = checkedItems?.value?.contains(value) ?: false

    fun toggle(value: FieldValue) {
        // The value is changed in place and then the same object is posted again, so observers are
        // notified. Until the first posted value arrives, this does nothing.
        checkedItems?.value?.toggleItem(value)
        checkedItems?.postValue(checkedItems?.value)
    }

    fun clearCheckedItems(field: MultiSelectionField) {
        checkedItems?.postValue(field.newValue())
    }

    fun checkedResult() = checkedItems?.value

    fun merge(searchResults: ArrayList<FieldValue>?): ArrayList<FieldValue> {
        return merge(checkedItems?.value, searchResults)
    }

    // Checked values missing from the results are put in front of them
    private fun merge(checked: MultiSelectionFieldValue?, searchResults: ArrayList<FieldValue>?): ArrayList<FieldValue> {
        // The list passed in is itself mutated and returned. It is not copied.
        val merged = searchResults ?: ArrayList<FieldValue>()
        val checkedValues = checked?.selectedValues?.let { list ->
            list.filter { !merged.contains(it) }
        } ?: listOf()
        // For example, results [B, C] with checked [A, B] become [A, B, C].
        merged.addAll(0, checkedValues)
        return merged
    }
}
