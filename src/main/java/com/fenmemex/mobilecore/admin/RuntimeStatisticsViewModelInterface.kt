package com.fenmemex.mobilecore.admin

import androidx.lifecycle.LiveData

import com.fenmemex.mobilecore.admin.data.ReportType
import com.fenmemex.mobilecore.admin.data.StatisticsParams

/**
 * Setters take non-null values; setDates and setTotalBy also return a Boolean result to the
 * caller.
 */
interface RuntimeStatisticsViewModelInterface {
    val paramsLiveData: LiveData<StatisticsParams>

    val autoReloadLiveData: LiveData<Boolean>

    fun setReportType(reportType: ReportType)
    fun setDates(dates: Pair<Long, Long>):Boolean

    fun setTotalBy(totalBy: String):Boolean

    fun setNumber(number: Int)

    fun setAutoReload(autoReload: Boolean)

    fun applyParams()
}
