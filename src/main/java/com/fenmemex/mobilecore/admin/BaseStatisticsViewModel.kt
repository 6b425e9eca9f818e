/*
 * Runs a statistics screen in one of two modes, chosen by a stored boolean preference under the
 * key "rts_auto_reload" that defaults to true. With auto-reload on, report type, dates and filters
 * are written straight into the actual data through the abstract hooks, and then refresh() is
 * called. With it off, they go into the local editableParams and filterData copies, and only
 * refreshHeader() runs. applyParams() is called when auto-reload is turned back on. paramsLiveData
 * switches its source whenever the flag changes, so observers follow whichever mode is active.
 */
package com.fenmemex.mobilecore.admin

import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.ReportType
import com.fenmemex.mobilecore.admin.data.StatisticsParams

abstract class BaseStatisticsViewModel(
    val preferences: SharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(RunningApp.getContext())
) : ViewModel(), FilterableViewModel, RuntimeStatisticsViewModelInterface {
    /**
     * Most checks compare against true, so a null value takes the manual branch, but
     * getFilterLiveData compares against false, so there a null value keeps the actual filters.
     */
    override val autoReloadLiveData: MutableLiveData<Boolean> =
        LiveBooleanPreference(preferences, "rts_auto_reload", true)

    // Seeded from the actual params the first time it is read.
    val editableParams = MutableLiveData<StatisticsParams>()
        get() {
            // The value is seeded once and is never reset here, except when setAutoReload(false)
            // overwrites it with a snapshot.
            if (field.value == null) {
                field.value = getActualParams()
            }
            return field
        }

    // Follows the actual params while auto-reload is on, otherwise the locally edited copy.
    override val paramsLiveData: LiveData<StatisticsParams> =
        Transformations.switchMap(autoReloadLiveData) { isAutoReload ->
            if (isAutoReload) getActualParamsLiveData()
            else editableParams
        }
    /**
     * In auto mode this holds the actual FilterData instance itself, and in manual mode it holds a
     * copy. It stays null until getFilterLiveData or a filter edit fills it.
     */
    protected val filterData = MutableLiveData<FilterData>()

    override fun setReportType(type: ReportType) {
        if (autoReloadLiveData.value == true) {
            setActualReportType(type)
            getActualFilterData().clear()
            refresh()
        } else {
            // Reading editableParams runs the getter first, so if nothing was edited yet the copy
            // starts from the actual params.
            editableParams.value = editableParams.value?.copy(reportType = type)
            setEditableReportType(type)
            filterData.value?.clear()
            refreshHeader()
        }
    }

    override fun setDates(dates: Pair<Long, Long>): Boolean {
        // The range is checked against the totalBy of the params currently shown. An invalid range
        // returns false and leaves every value unchanged.
        val isValid = dates.isDateRangeValid(paramsLiveData.value?.totalBy?.value)
        if (!isValid) return isValid

        if (autoReloadLiveData.value == true) {
            setActualDates(dates)
            refresh()
        } else {
            editableParams.value = editableParams.value?.copy(
                startDate = dates.first,
                endDate = dates.second
            )
            refreshHeader()
        }
        return isValid
    }

    /**
     * These base versions accept any totalBy and report success, and they ignore the number;
     * subclasses can override them.
     */
    override fun setTotalBy(value: String) = true
    override fun setNumber(number: Int) {}

    /**
     * The flag is written last. When disabling, the snapshot is already in editableParams before
     * switchMap moves to it. When enabling, applyParams runs while paramsLiveData still follows
     * the edited copy.
     */
    override fun setAutoReload(enabled: Boolean) {
        if (!enabled) {
            // Snapshot the shown params and filters before switching, so the local copy starts
            // from what the user already sees.
            editableParams.value = paramsLiveData.value?.copy()
            // The filters are copied because in auto mode filterData may hold the actual instance,
            // and manual edits must not change it.
            filterData.value = filterData.value?.copy()
        } else {
            applyParams()
        }
        autoReloadLiveData.value = enabled
    }

    override fun getFilterLiveData(): LiveData<FilterData> {
        if (filterData.value == null) {
            // In manual mode the filters are a local copy, so edits stay off the actual ones.
            filterData.value = if (autoReloadLiveData.value == false) getActualFilterData().copy() else getActualFilterData()
            if (autoReloadLiveData.value == false) {
                refreshHeader()
            }
        }
        return filterData
    }

    /**
     * In auto mode currentFilterData returns the actual FilterData, so the filter is added to it
     * directly, and reassigning the value notifies observers.
     */
    override fun addFilter(field: String, value: DataPair) {
        val data = currentFilterData()
        data.addFilter(field, value)
        filterData.value = data
        loadFiltersAsync()
    }

    override fun removeFilter(field: String) {
        currentFilterData().removeFilter(field)
        filterData.value = currentFilterData()
        loadFiltersAsync()
    }

    /**
     * In manual mode with no filters yet, a fresh FilterData is returned, and it is kept only once
     * a caller assigns it to filterData.
     */
    fun currentFilterData() = if (autoReloadLiveData.value == true)
        getActualFilterData()
    else
        filterData.value ?: FilterData()

    fun loadFiltersAsync() {
        if (autoReloadLiveData.value == true) {
            refresh()
        } else {
            refreshHeader()
        }
    }

    open fun setEditableReportType(type: ReportType) {}

    /**
     * Subclasses supply the actual params, filters, the setters for them and both refresh paths.
     */
    abstract fun refresh()
    abstract fun refreshHeader()
    abstract override fun applyParams()

    abstract fun getActualParams(): StatisticsParams
    abstract fun getActualParamsLiveData(): LiveData<StatisticsParams>
    abstract fun setActualReportType(type: ReportType)
    abstract fun setActualDates(dates: Pair<Long, Long>)
    abstract fun getActualFilterData(): FilterData
}
