/*
 * Base view model for sortable, filterable lists. Subclasses own the SortData and FilterData
 * objects; each sort or filter change mutates that object, republishes it through LiveData and
 * then calls refresh. Filter options are reloaded off the main thread through loadFilterData and
 * posted back to the same LiveData.
 */
package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.SortData

import java.util.concurrent.Executors

abstract class SortAndFilterAbstractViewModel:ViewModel(),SortableViewModel,FilterableViewModel {
    private val sortData=MutableLiveData<SortData>()
    override val sortLiveData: LiveData<SortData> get() {
        // The first read seeds the LiveData from getSortData; setting value directly means this
        // getter must be called on the main thread.
        if(sortData.value==null) sortData.value = getSortData()
        return sortData
    }

    override fun selectSortField(field: DataPair) {
        getSortData().selectSortField(field)
        sortData.value = getSortData()

        refresh()
    }

    abstract fun refresh()

    override fun toggleSort() {
        getSortData().toggleDirection()
        sortData.value = getSortData()
        refresh()
    }

    private val filterData=MutableLiveData<FilterData>()
    override fun getFilterLiveData(): LiveData<FilterData> {
        // Until a background load posts a value, each call here starts another load.
        if(filterData.value==null) loadFiltersAsync()
        return filterData
    }

    override fun addFilter(field: String, value: DataPair) {
        getFilterData().addFilter(field, value)
        // Observers first get the edited filters at once, then the result of loadFilterData when
        // it is posted.
        filterData.value = getFilterData()
        loadFiltersAsync()
        refresh()
    }

    override fun removeFilter(field: String) {
        getFilterData().removeFilter(field)
        filterData.value = getFilterData()
        loadFiltersAsync()
        refresh()
    }

    protected abstract fun getSortData(): SortData

    abstract fun getFilterData(): FilterData
    abstract fun loadFilterData(): FilterData
    /**
     * A fresh single-thread executor per call; shutdown after submit lets the queued load finish
     * and then ends the thread, and postValue hands the result to the main thread.
     */
    protected fun loadFiltersAsync(){
        val exe= Executors.newSingleThreadExecutor()
        exe.submit {
            val fd=loadFilterData()
            filterData.postValue(fd)
        }
        exe.shutdown()
    }
}
