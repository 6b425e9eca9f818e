/*
 * Configures the report statistics graphs by extending BaseRTStatisticsAPI and overriding two of
 * its members. initReportTypes lists every report statistic, each pairing a server key with one of
 * the titles below, a unit and top-N details. constructUrl turns a request name and a
 * StatisticsParams into a service path whose query carries the dates, report type, grouping and
 * nNumber. The server key chosen for a graph is expected to reach constructUrl through
 * params.graphType as the reportType value.
 */
package com.fenmemex.mobilecore.admin.data

class ReportGraphAPI : BaseRTStatisticsAPI() {

    /**
     * Titles for the report types, each passed as the second ReportType argument, so editing a
     * string here changes the matching entry in initReportTypes.
     */
    companion object {
        const val reportRunCount = "Total run count"
        const val reportRunDuration = "Total report duration"
        const val reportDistinctUsers = "Total run count by distinct user"

        /**
         * Rankings across applications, users, reports and namespaces, each by run count or by
         * duration.
         */
        const val topNReportSolutionsByAccess = "Top applications for reports by run count"
        const val topNReportSolutionsByDuration = "Top applications for reports by report duration"
        const val topNReportUsersByAccess = "Most active users by run count"
        const val topNReportUsersByDuration = "Most active users by report duration"
        const val topNReportsByAccess = "Most active reports by run count"
        const val topNReportsByDuration = "Most active reports by report duration"
        const val topNReportNamespacesByAccess = "Most active namespaces by run count"
        const val topNReportNamespacesByDuration = "Most active namespaces by report duration"

        /**
         * Rankings of reports scoped to a single namespace, application or user.
         */
        const val topNReportsForNamespaceByAccess = "Most active reports for namespace by run count"
        const val topNReportsForNamespaceByDuration = "Most active reports for namespace by report duration"
        const val topNReportsForSolutionByAccess = "Most active reports for application by run count"
        const val topNReportsForSolutionByDuration = "Most active reports for application by report duration"
        const val topNReportsForUserByAccess = "Most active reports for user by run count"
        const val topNReportsForUserByDuration = "Most active reports for user by report duration"
    }

    /**
     * Entries with units "Count" count runs or users; "Seconds" entries sum report duration. The
     * fourth argument is false only for the three totals and true for every TOP_N entry, each of
     * which also sets numberLabel.
     */
    override fun initReportTypes(): List<ReportType> {
        // The first argument of each entry is the server key and must stay distinct, because the
        // same value has to match what the statistics service accepts for reportType.
        return listOf(
            ReportType("ACCESS", reportRunCount, "Count", false),
            ReportType("DURATION", reportRunDuration, "Seconds", false),
            ReportType("REPORT_USERS", reportDistinctUsers, "Count", false),
            ReportType("TOP_N_SOLUTIONS_BY_ACCESS", topNReportSolutionsByAccess, "Count", true,
                numberLabel = "Number of Applications"),
            ReportType("TOP_N_SOLUTIONS_BY_DURATION", topNReportSolutionsByDuration, "Seconds", true,
                numberLabel = "Number of Applications"),
            ReportType("TOP_N_REPORTS_BY_ACCESS", topNReportsByAccess, "Count", true,
                numberLabel = "Number of Reports"),
            ReportType("TOP_N_REPORTS_BY_DURATION", topNReportsByDuration, "Seconds", true,
                numberLabel = "Number of Reports"),
            ReportType("TOP_N_USERS_BY_ACCESS", topNReportUsersByAccess, "Count", true,
                numberLabel = "Number of Users"),
            ReportType("TOP_N_USERS_BY_DURATION", topNReportUsersByDuration, "Seconds", true,
                numberLabel = "Number of Users"),
            ReportType("TOP_N_NS_BY_ACCESS", topNReportNamespacesByAccess, "Count", true, forGlobalODAdminOnly = true,
                numberLabel = "Number of Namespaces"),
            ReportType("TOP_N_NS_BY_DURATION", topNReportNamespacesByDuration, "Seconds", true, forGlobalODAdminOnly = true,
                numberLabel = "Number of Namespaces"),
            ReportType("TOP_N_REPORTS_FOR_NAMESPACE_BY_ACCESS", topNReportsForNamespaceByAccess, "Count", true,
                true, "Number of Reports"),
            ReportType("TOP_N_REPORTS_FOR_NAMESPACE_BY_DURATION", topNReportsForNamespaceByDuration, "Seconds", true,
                true, "Number of Reports"),
            ReportType("TOP_N_REPORTS_FOR_SOLUTION_BY_ACCESS", topNReportsForSolutionByAccess, "Count", true,
                numberLabel = "Number of Reports"),
            ReportType("TOP_N_REPORTS_FOR_SOLUTION_BY_DURATION", topNReportsForSolutionByDuration, "Seconds", true,
                numberLabel = "Number of Reports"),
            ReportType("TOP_N_REPORTS_FOR_USER_BY_ACCESS", topNReportsForUserByAccess, "Count", true,
                numberLabel = "Number of Reports"),
            ReportType("TOP_N_REPORTS_FOR_USER_BY_DURATION", topNReportsForUserByDuration, "Seconds", true,
                numberLabel = "Number of Reports")
        )
    }

    /**
     * Values are placed into the path by string templates without URL encoding, so characters such
     * as spaces or ampersands in them reach the query unchanged.
     */
    override fun constructUrl(request: String, params: StatisticsParams): String {
        val startDateStr = params.startDate
        val endDateStr = params.endDate
        val graphType = params.graphType
        val graphParam = params.tsType
        // For example, request "summary" with graphType "ACCESS" gives
        // "/commonsvc/statistics/report/summary?startDate=…&reportType=ACCESS&totalBy=…&nNumber=…";
        // graphType fills reportType, tsType fills totalBy, and the path has no scheme or host.
        return "/commonsvc/statistics/report/$request?startDate=$startDateStr&endDate=$endDateStr&reportType=$graphType&totalBy=$graphParam&nNumber=$nNumber"
    }
}
