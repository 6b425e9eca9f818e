package com.fenmemex.mobilecore.admin.data

/**
 * All supported chart types.
 * @param index is index of the chart respecting correct order.
 */
enum class StatisticsChartType(val index: Int) {
    /**
     * index is stored explicitly, so reordering the entries does not change it.
     */
    APPLICATIONS(0), ORCHESTRATIONS(1), REPORT_GRAPH(2) }
