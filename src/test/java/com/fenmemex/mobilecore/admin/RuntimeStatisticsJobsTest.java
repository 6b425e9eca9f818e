/*
 * Drives the runtime statistics screen through the AdminScreens rule. It opens the screen from the
 * drawer, switches pages by tab and changes the report type in the filter sheet. After each step
 * it checks both the requests the server received and what the page shows. Chart pages are read
 * through shownChart, which finishes the WebView's page load by hand and returns the last script
 * handed to it. The reports table is read from its RecyclerView rows, and confirming a row's
 * dialog leads to a report request that replaces the statistics screen.
 */
package com.fenmemex.mobilecore.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.mobilecore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Runtime statistics from the drawer after login: the three chart pages with their filter, and the reports table. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeStatisticsJobsTest {

    /**
     * A fresh rule per test supplies the logged-in app, the recorded requests and the drawer, tab,
     * popup and dialog helpers the steps go through.
     */
    @Rule public AdminScreens s = new AdminScreens();

    /** The chart page's WebView once its page has loaded (the browser engine's part), and the last chart it was given. */
    static String shownChart(RuntimeStatisticsChartFragment page) {
        WebView web = page.requireView().findViewById(R.id.chart_web_view);
        ShadowWebView shadow = shadowOf(web);
        // The page's finish is signalled by hand on the fragment's own WebViewClient with the last
        // loaded URL, so the chart script is read only after the page counts as loaded. The result
        // is null when no script was evaluated, which the error-answer test relies on.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        com.fenmemex.sbmmobile.AppDriver.idle();
        return shadow.getLastEvaluatedJavascript();
    }

    @Test
    public void chartsFollowTheStatisticsFilter() {
        Fragment screen = s.openFromDrawer(R.string.runtime_statistics);
        assertTrue(screen instanceof RuntimeStatisticsFragment);
        // Page 0 is the applications chart, whose first chart is the total access count.
        RuntimeStatisticsChartFragment apps = s.page(screen, 0);
        String chart = shownChart(apps);
        assertTrue(chart, chart.startsWith("showChart(\"Total access count\", \"Count\", [{"));
        assertTrue(chart, chart.contains("\"name\":\"Service Desk\""));

        apps.requireView().findViewById(R.id.fab_button).performClick();
        s.settle();
        View sheet = AdminScreens.dialog(apps.getParentFragmentManager(), StatisticsFilterFragment.class).getDialog().getWindow().getDecorView();
        s.pickFromPopup(sheet.findViewById(R.id.report_type_chip), "Most active users by access count");
        // assertFalse over noneMatch means at least one app data request carried the new graph
        // type.
        assertFalse(s.requests("/commonsvc/statistics/app/alldata?").stream().noneMatch(r -> r.contains("graphType=TOP_N_USERS_BY_ACCESS")));
        chart = shownChart(apps);
        assertTrue(chart, chart.startsWith("showChart(\"Most active users by access count\""));
        assertTrue(chart, chart.contains("\"name\":\"Alex Morgan\""));
        // The sheet's number label follows the chosen type; for the top-users type it reads Number
        // of Users.
        assertEquals("Number of Users", ((TextView) sheet.findViewById(R.id.number_label)).getText().toString());

        // Pages 1 and 2 are the orchestration and report graphs, and each asks its own alldata
        // endpoint once its tab is chosen. The report graph starts as access totals by day.
        s.tab(screen, R.id.nav_orchestrations);
        assertFalse(s.requests("/commonsvc/statistics/orch/alldata?").isEmpty());
        s.tab(screen, R.id.nav_rep_graph);
        assertFalse(s.requests("/commonsvc/statistics/report/alldata?").stream().noneMatch(r -> r.contains("reportType=ACCESS&totalBy=day")));
        assertTrue(shownChart(s.page(screen, 2)).startsWith("showChart("));
    }

    @Test
    public void reportsTableIsFilteredAndOpensAReport() {
        Fragment screen = s.openFromDrawer(R.string.runtime_statistics);
        s.tab(screen, R.id.nav_rep_table);
        ReportsTableFragment table = s.page(screen, 3);
        RecyclerView rows = table.requireView().findViewById(R.id.recyclerView);
        assertTrue(rows.getChildCount() > 0);
        // The table's default query asks for executed reports, sorted by run count in descending
        // order, from the first row.
        assertFalse(s.requests("reportType=ALL_EXECUTED&sortField=execsCount&sortDirection=descend&startIndex=0").isEmpty());

        table.requireView().findViewById(R.id.fab_button).performClick();
        s.settle();
        View sheet = AdminScreens.dialog(table.getParentFragmentManager(), StatisticsFilterFragment.class).getDialog().getWindow().getDecorView();
        s.pickFromPopup(sheet.findViewById(R.id.report_type_chip), "All non-executed reports");
        // a non-executed report has no runs: sorted by name, and run count, last runner and duration are not offered
        assertFalse(s.requests("reportType=NOT_EXECUTED&sortField=reportName&sortDirection=ascend").isEmpty());
        assertEquals(java.util.Arrays.asList("Report name", "Author", "Created on", "Last run"), s.popupEntries(sheet.findViewById(R.id.sort_chip)));
        s.until(() -> rows.getChildCount() > 0);
        // The filter sheet is closed before a row of the reloaded table is clicked.
        AdminScreens.dialog(table.getParentFragmentManager(), StatisticsFilterFragment.class).dismiss();
        s.settle();

        rows.getChildAt(0).performClick();
        s.settle();
        // button1 is the dialog's positive button; confirming it is what requests the report page.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        s.settle();
        assertFalse(s.requests("ReportPage&reportid=-49&tableid=11&template=reports%2Fjsonlist&SearchId=").isEmpty());
        assertFalse("the report opened in place of the statistics", s.content() instanceof RuntimeStatisticsFragment);
    }
}
