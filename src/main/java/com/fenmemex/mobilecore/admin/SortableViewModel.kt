package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData

import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.SortData

/**
 * Sort changes are observed through the LiveData sortLiveData.
 */
interface SortableViewModel {
    val sortLiveData:LiveData<SortData>
    fun selectSortField(field:DataPair)
    fun toggleSort()
}
