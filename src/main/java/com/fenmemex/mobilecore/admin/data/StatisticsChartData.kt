/*
 * Carries a chart's loading state, its request params and optional data.
 */
package com.fenmemex.mobilecore.admin.data

data class StatisticsChartData(val state: State, val params: StatisticsParams, val data: String?) {
    enum class State {
        LOADING,
        DONE,
        ERROR
    }
}
