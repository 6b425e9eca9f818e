package com.fenmemex.sbmmobile.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import android.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.GraphReportFragment;
import com.fenmemex.mobilecore.GridLayoutReportFragment;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.homescreen.SimpleListReportFragment;
import com.fenmemex.mobilecore.homescreen.calendar.CalendarReportFragment;
import com.fenmemex.sbmmobile.calendars.CalendarsFragment;
import com.fenmemex.sbmmobile.notifications.NotificationsFragment;
import com.fenmemex.sbmmobile.reports.TabbedReportCenterFragment;
import com.fenmemex.sbmmobile.search.TabbedSearchFragment;
import com.fenmemex.sbmmobile.wcfolders.LinkedDashboardFragment;
import com.fenmemex.sbmmobile.wcfolders.QuickLinksFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The report, search, notification, calendar and quick-link jobs, each from its drawer entry after login. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    private AppScreens s;

    @Before
    public void logIn() {
        s = new AppScreens();
    }

    @After
    public void stop() {
        s.server.stop();
    }

    private static boolean any(List<String> requests, String part) {
        return requests.stream().anyMatch(r -> r.contains(part));
    }

    @Test
    public void reportCentreListsReportsAndOpensOne() {
        int mark = s.mark();
        s.open(R.string.reports);
        assertTrue(s.content() instanceof TabbedReportCenterFragment);
        assertTrue(any(s.requestsSince(mark), "reportid=-55"));
        String screen = s.screen();
        for (String tab : new String[]{"Favorites", "Recent", "My", "All", "Built-in", "Scheduled"}) {
            assertTrue(tab, screen.contains("\"" + tab + "\""));
        }
        s.tap("All Issues");
        assertTrue(s.content() instanceof SimpleListReportFragment);
    }

    @Test
    public void listingReportShowsRowsAndOpensARecord() {
        s.open(R.string.reports);
        s.tap("All Issues");
        assertTrue(s.screen(), s.screen().contains("IS-2: No access to shared mailbox"));
        s.tap("IS-2: No access to shared mailbox");
        assertTrue(String.valueOf(s.content()), s.content() instanceof FormFragment);
    }

    @Test
    public void summaryReportShowsCountsAndDrillsDown() {
        s.open(R.string.reports);
        s.tap("Issues by State");
        assertTrue(s.content() instanceof GridLayoutReportFragment);
        assertTrue(s.screen(), s.screen().contains("\"100%\""));
        TextView count = null;
        android.widget.GridLayout grid = s.main().findViewById(R.id.grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("40%".equals(((TextView) grid.getChildAt(i)).getText().toString())) count = (TextView) grid.getChildAt(i);
        }
        assertNotNull(count);
        int mark = s.mark();
        count.performClick();
        s.app.settleNetwork(15000);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "DrillDown"));
        assertTrue(s.content() instanceof SimpleListReportFragment);
    }

    @Test
    public void graphReportLoadsItsPageAndChart() {
        s.open(R.string.reports);
        int mark = s.mark();
        s.tap("Issues by Priority");
        assertTrue(s.content() instanceof GraphReportFragment);
        List<String> requests = s.requestsSince(mark);
        assertTrue(requests.toString(), any(requests, "richgraphical") && any(requests, "xml/report&reportid=5"));
    }

    @Test
    public void calendarReportShowsTheMonthAndAsksForItsRange() {
        s.open(R.string.reports);
        int mark = s.mark();
        s.tap("Issue Due Dates");
        assertTrue(s.content() instanceof CalendarReportFragment);
        String month = new java.text.SimpleDateFormat("LLLL yyyy", java.util.Locale.getDefault()).format(new java.util.Date());
        assertTrue(s.screen(), s.screen().contains(month));
        String events = s.requestsSince(mark).stream().filter(r -> r.contains("startDateFilter")).findFirst().orElse(null);
        assertNotNull(events);
        String start = events.replaceAll(".*startDateFilter=([0-9-]+).*", "$1");
        String end = events.replaceAll(".*endDateFilter=([0-9-]+).*", "$1");
        assertTrue(start + " before " + end, start.compareTo(end) < 0);
    }

    @Test
    public void calendarsMenuOpensACalendar() {
        s.open(R.string.calendars);
        assertTrue(s.content() instanceof CalendarsFragment);
        s.tap("Team calendar");
        assertTrue(s.content() instanceof CalendarReportFragment);
        assertEquals("901", s.content().getArguments().getString("feedaggregation"));
    }

    @Test
    public void activityFeedOpensFromItsLink() {
        int mark = s.mark();
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&StdPage&Template=swc/report/activityWidget.html&id=901");
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "reportid=-56"));
    }

    @Test
    public void searchFindsItemsWithAnAmpersandInTheQuery() {
        s.open(R.string.search_items);
        assertTrue(s.content() instanceof TabbedSearchFragment);
        s.main().findViewById(R.id.search).performClick();
        com.fenmemex.sbmmobile.AppDriver.idle();
        SearchView search = AppScreens.find(s.main().findViewById(R.id.content_fragment), SearchView.class);
        assertNotNull(s.screen(), search);
        int mark = s.mark();
        search.setQuery("printer & lamps", true);
        s.app.settleNetwork(15000);
        List<String> requests = s.requestsSince(mark);
        assertTrue(requests.toString(), any(requests, "searchQuery=printer%20%26%20lamps"));
    }

    @Test
    public void notificationOpensItsItemAndIsMarkedRead() {
        s.open(R.string.notifications);
        assertTrue(s.content() instanceof NotificationsFragment);
        int mark = s.mark();
        s.tap("IS-2 Assigned to you");
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "markAsReadSelected"));
        assertTrue(String.valueOf(s.content()), s.content() instanceof FormFragment);
    }

    @Test
    public void quickLinkOpensItsDashboard() {
        s.open(R.string.quick_links);
        assertTrue(s.content() instanceof QuickLinksFragment);
        s.tap("My Dashboard [Service Desk]");
        assertTrue(s.content() instanceof LinkedDashboardFragment);
    }

    @Test
    public void reportErrorBodyShowsTheEmptyViewNotRows() {
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&ReportPage&template=reports/jsonlist&ReportId=999");
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        String screen = s.screen() + com.fenmemex.sbmmobile.AppDriver.dialogAndToast();
        assertTrue(screen, screen.contains("#empty") || screen.contains("Dialog"));
        assertTrue(screen, !screen.contains("IS-1"));
    }

    @Test
    public void reportWithRuntimeParametersShowsTheirFormAndReloadsWithThem() {
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&ReportPage&template=reports/jsonlist&ReportId=8");
        assertTrue(String.valueOf(s.content()), s.content() instanceof com.fenmemex.mobilecore.homescreen.qar.QueryAtRuntimeFragment);
        assertTrue(any(s.server.requests(), "getreportruntimeparameters&reportid=8"));
        int mark = s.mark();
        s.content().requireView().findViewById(R.id.fab_button).performClick();
        s.app.settleNetwork(15000);
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "ReportId=8") && any(s.requestsSince(mark), "HasRuntimeParams=1"));
        assertTrue(s.screen(), s.screen().contains("IS-1"));
    }

    @Test
    public void listingReportSortDialogReloadsInTheChosenOrder() {
        s.open(R.string.reports);
        s.tap("All Issues");
        Fragment list = s.content();
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.sort));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        com.fenmemex.sbmmobile.AppDriver.idle();
        android.widget.ListView columns = dialog.getListView();
        columns.performItemClick(columns.getChildAt(0), 0, 0);
        int mark = s.mark();
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "SortColumn1="));
        assertTrue(s.screen(), s.screen().contains("IS-1: Laptop does not start"));
    }
}
