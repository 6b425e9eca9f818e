package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData
import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.FilterData

/**
 * View models whose data can be narrowed by per-field filters, with the current filters exposed as
 * getFilterLiveData().
 */
interface FilterableViewModel {
    fun getFilterLiveData(): LiveData<FilterData>
    fun addFilter(field: String, value: DataPair)
    fun removeFilter(field: String)
}
