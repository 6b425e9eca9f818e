/*
 * Robolectric tests of the report jobs after login: the report centre, listing, summary, graph and
 * calendar reports, search, notifications and one quick link. Each test starts from a fresh login
 * and the screen that a drawer entry or a server link opens. The private helpers below the divider
 * find a pager's current page, switch tabs, open the search view, scroll, long-press and click
 * list rows, gather shown texts, format UTC days and seed extra items on the server. Tests check
 * the shown fragment's class, the screen text, list contents and the requests sent since a mark,
 * often after changing the server's store to set up paging, empty or changed data.
 */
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

import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.CursorAdapter;

import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.calendar.CalendarDayFragment;
import com.fenmemex.mobilecore.homescreen.calendar.CalendarMonthFragment;
import com.fenmemex.mobilecore.homescreen.calendar.view.MonthViewWrapper;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.sbmmobile.AppDriver;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The report, search, notification, calendar and quick-link jobs, each from its drawer entry after login. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Replaced before every test, and its server is stopped after each one.
     */
    private AppScreens s;

    @Before
    public void logIn() {
        s = new AppScreens();
    }

    @After
    public void stop() {
        s.server.stop();
    }

    /**
     * True when any logged request contains the part as a plain, case-sensitive substring.
     */
    private static boolean any(List<String> requests, String part) {
        return requests.stream().anyMatch(r -> r.contains(part));
    }

    /**
     * The report centre must load its list, show all six tabs, and open a listing report as
     * SimpleListReportFragment.
     */
    @Test
    public void reportCentreListsReportsAndOpensOne() {
        int mark = s.mark();
        s.open(R.string.reports);
        assertTrue(s.content() instanceof TabbedReportCenterFragment);
        // Opening the centre must send the request with reportid=-55.
        assertTrue(any(s.requestsSince(mark), "reportid=-55"));
        String screen = s.screen();
        for (String tab : new String[]{"Favorites", "Recent", "My", "All", "Built-in", "Scheduled"}) {
            // Each tab title is matched as a whole quoted text, so "My" does not pass by matching
            // inside another title.
            assertTrue(tab, screen.contains("\"" + tab + "\""));
        }
        s.tap("All Issues");
        assertTrue(s.content() instanceof SimpleListReportFragment);
    }

    /**
     * A listing report shows its item rows, and tapping a row opens that record's form.
     */
    @Test
    public void listingReportShowsRowsAndOpensARecord() {
        s.open(R.string.reports);
        s.tap("All Issues");
        assertTrue(s.screen(), s.screen().contains("IS-2: No access to shared mailbox"));
        s.tap("IS-2: No access to shared mailbox");
        assertTrue(String.valueOf(s.content()), s.content() instanceof FormFragment);
    }

    /**
     * A summary report shows its grid of counts, and a tap on a count drills down to the list of
     * those items.
     */
    @Test
    public void summaryReportShowsCountsAndDrillsDown() throws Exception {
        s.open(R.string.reports);
        s.tap("Issues by State");
        assertTrue(s.content() instanceof GridLayoutReportFragment);
        android.widget.GridLayout grid = s.main().findViewById(R.id.grid_layout);
        // repeating values off: each group row names its group
        assertEquals(java.util.Arrays.asList("State", "Count", "Total", "5", "New", "2", "In Progress", "1", "Resolved", "1",
                "Closed", "1"), AppDriver.textsOf(grid));
        int mark = s.mark();
        // Child 5 is New's count cell: 0 State, 1 Count, 2 Total, 3 its 5, 4 New, 5 its 2.
        // Clicking it drills down to the New items.
        grid.getChildAt(5).performClick();
        s.app.settleNetwork(15000);
        // The drill-down request carries the table, the drill-down report and the group's field
        // value F4=1.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "DrillDown&TableId=1000&DrillDownRptId=3&F4=1"));
        assertTrue(s.content() instanceof SimpleListReportFragment);

        // two levels: a state's row toggles its priorities' rows, which blank only the repeated state
        s.server.store().reports.put(10, new JSONObject().put("id", 10).put("title", "Issues by State, Priority").put("type", 5)
                .put("tableId", 1000).put("groupBy", "STATE").put("thenBy", "PRIORITY"));
        // Opens the new report from its address rather than from the centre.
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&ReportPage&Template=reports%2Fsummary&ReportId=10");
        grid = s.main().findViewById(R.id.grid_layout);
        assertEquals(java.util.Arrays.asList("State", "Priority", "Count", "Total", "5", "New", "2", " ", "Medium", "2",
                "In Progress", "1", " ", "High", "1", "Resolved", "1", " ", "Low", "1", "Closed", "1", " ", "Low", "1"),
                AppDriver.textsOf(grid));
        // Child 5 is New's state cell: 0 to 2 are the headers, 3 and 4 the total, 5 and 6 New and
        // its count, 7 to 9 New's Medium row with its state blanked. The click hides New's
        // priority row at 8, while the next state's row at 10 stays visible.
        grid.getChildAt(5).performClick();
        assertEquals(View.GONE, grid.getChildAt(8).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(10).getVisibility());
    }

    /**
     * A graph report opens GraphReportFragment and asks for both its rich page and the report's
     * XML.
     */
    @Test
    public void graphReportLoadsItsPageAndChart() {
        s.open(R.string.reports);
        int mark = s.mark();
        s.tap("Issues by Priority");
        assertTrue(s.content() instanceof GraphReportFragment);
        List<String> requests = s.requestsSince(mark);
        assertTrue(requests.toString(), any(requests, "richgraphical") && any(requests, "xml/report&reportid=5"));
    }

    /**
     * A calendar report shows the current month and asks for events between a start date and a
     * later end date.
     */
    @Test
    public void calendarReportShowsTheMonthAndAsksForItsRange() {
        s.open(R.string.reports);
        int mark = s.mark();
        s.tap("Issue Due Dates");
        assertTrue(s.content() instanceof CalendarReportFragment);
        // LLLL gives the stand-alone month name in the default locale, e.g. a month name and year
        // built from today's date.
        String month = new java.text.SimpleDateFormat("LLLL yyyy", java.util.Locale.getDefault()).format(new java.util.Date());
        assertTrue(s.screen(), s.screen().contains(month));
        String events = s.requestsSince(mark).stream().filter(r -> r.contains("startDateFilter")).findFirst().orElse(null);
        assertNotNull(events);
        // Pulls each filter's date out of the first events request. Dates in yyyy-MM-dd form
        // compare in date order as strings, so start < end means a range of at least one day.
        String start = events.replaceAll(".*startDateFilter=([0-9-]+).*", "$1");
        String end = events.replaceAll(".*endDateFilter=([0-9-]+).*", "$1");
        assertTrue(start + " before " + end, start.compareTo(end) < 0);
    }

    /**
     * The calendars list opens a calendar as a CalendarReportFragment that carries its feed id.
     */
    @Test
    public void calendarsMenuOpensACalendar() {
        s.open(R.string.calendars);
        assertTrue(s.content() instanceof CalendarsFragment);
        s.tap("Team calendar");
        assertTrue(s.content() instanceof CalendarReportFragment);
        // The feed id is passed to the fragment as a string argument.
        assertEquals("901", s.content().getArguments().getString("feedaggregation"));
    }

    /**
     * An activity widget's link opens a listing that loads with reportid=-56.
     */
    @Test
    public void activityFeedOpensFromItsLink() {
        int mark = s.mark();
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&StdPage&Template=swc/report/activityWidget.html&id=901");
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "reportid=-56"));
    }

    /**
     * A query that contains '&' must reach the server encoded, not split into two parameters.
     */
    @Test
    public void searchFindsItemsWithAnAmpersandInTheQuery() {
        s.open(R.string.search_items);
        assertTrue(s.content() instanceof TabbedSearchFragment);
        s.main().findViewById(R.id.search).performClick();
        com.fenmemex.sbmmobile.AppDriver.idle();
        // The search view is looked up inside the content fragment's views once the search button
        // has been tapped.
        SearchView search = AppScreens.find(s.main().findViewById(R.id.content_fragment), SearchView.class);
        assertNotNull(s.screen(), search);
        int mark = s.mark();
        // Passing true submits the query, as pressing search on the keyboard does.
        search.setQuery("printer & lamps", true);
        s.app.settleNetwork(15000);
        List<String> requests = s.requestsSince(mark);
        // The space is encoded as %20 and the '&' as %26, so the ampersand stays part of the
        // query.
        assertTrue(requests.toString(), any(requests, "searchQuery=printer%20%26%20lamps"));
    }

    /**
     * Tapping a notification marks it read on the server and opens its item's form.
     */
    @Test
    public void notificationOpensItsItemAndIsMarkedRead() {
        s.open(R.string.notifications);
        assertTrue(s.content() instanceof NotificationsFragment);
        int mark = s.mark();
        s.tap("IS-2 Assigned to you");
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "markAsReadSelected"));
        assertTrue(String.valueOf(s.content()), s.content() instanceof FormFragment);
    }

    /**
     * A quick link to a dashboard opens LinkedDashboardFragment.
     */
    @Test
    public void quickLinkOpensItsDashboard() {
        s.open(R.string.quick_links);
        assertTrue(s.content() instanceof QuickLinksFragment);
        s.tap("My Dashboard [Service Desk]");
        assertTrue(s.content() instanceof LinkedDashboardFragment);
    }

    /**
     * A report whose answer is an error body shows the empty view or an error dialog, never item
     * rows.
     */
    @Test
    public void reportErrorBodyShowsTheEmptyViewNotRows() {
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&ReportPage&template=reports/jsonlist&ReportId=999");
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        // Appends the shown dialog and toast texts, so the check passes with either the empty view
        // or an error dialog.
        String screen = s.screen() + com.fenmemex.sbmmobile.AppDriver.dialogAndToast();
        assertTrue(screen, screen.contains("#empty") || screen.contains("Dialog"));
        // No item row, IS-1 included, may appear for the failed report.
        assertTrue(screen, !screen.contains("IS-1"));
    }

    /**
     * A report with runtime parameters first shows their form, and submitting the form reloads the
     * report filtered by those values.
     */
    @Test
    public void reportWithRuntimeParametersShowsTheirFormAndReloadsWithThem() {
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&ReportPage&template=reports/jsonlist&ReportId=8");
        assertTrue(String.valueOf(s.content()), s.content() instanceof com.fenmemex.mobilecore.homescreen.qar.QueryAtRuntimeFragment);
        // The check runs over all requests, including those made before the mark, as the form
        // loads when the link opens.
        assertTrue(any(s.server.requests(), "getreportruntimeparameters&reportid=8"));
        FormFragment form = (FormFragment) s.content();
        // the report's runtime fields: State (shows New) and the required Title
        View state = form.findFormItem("F4", com.fenmemex.mobilecore.form.fields.SelectionField.class).getWrappedView();
        View title = form.findFormItem("F2", com.fenmemex.mobilecore.form.fields.TextField.class).getWrappedView();
        assertTrue(s.screen(), state.isShown() && title.isShown());
        int mark = s.mark();
        // Types "in" into the Title field. State keeps the New value it shows.
        AppDriver.find(title, android.widget.EditText.class).setText("in");
        // The floating button submits the runtime form.
        form.requireView().findViewById(R.id.fab_button).performClick();
        s.app.settleNetwork(15000);
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        // The reload carries the runtime flag and both field values. Each value is bounded by '&',
        // so F4=10 or F2=inx would not match.
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("ReportId=8")
                && r.contains("HasRuntimeParams=1") && r.contains("&F4=1&") && r.contains("&F2=in&")));
        // New with "in" in the title: IS-4 "Printer on floor 2 jams"; not IS-2 (New), not IS-3 (Resolved, "chair in room")
        assertTrue(s.screen(), s.screen().contains("IS-4") && !s.screen().contains("IS-2") && !s.screen().contains("IS-3"));
    }

    /**
     * The sort dialog of a listing report sends the chosen column and shows the list again in that
     * order.
     */
    @Test
    public void listingReportSortDialogReloadsInTheChosenOrder() {
        s.open(R.string.reports);
        s.tap("All Issues");
        Fragment list = s.content();
        // Calls the fragment's menu handler directly with a fake Sort item, so no toolbar is
        // needed.
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.sort));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Idling lets the dialog's list lay out its column rows before child 0 is read.
        com.fenmemex.sbmmobile.AppDriver.idle();
        android.widget.ListView columns = dialog.getListView();
        // Picks the first column in the list.
        columns.performItemClick(columns.getChildAt(0), 0, 0);
        int mark = s.mark();
        // Mark is taken after the pick, so only the reload caused by OK is checked.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "SortColumn1="));
        assertTrue(s.screen(), s.screen().contains("IS-1: Laptop does not start"));
    }

    // ------------------------------------------------------------------ helpers of the tests below

    /** The page of the tabbed or paged screen that the user sees (its pager's current page). */
    private static Fragment currentPage(Fragment paged) {
        // The first added child fragment whose user-visible hint is set counts as the shown page.
        // If none has it, the test fails and names the paged fragment.
        for (Fragment f : paged.getChildFragmentManager().getFragments()) {
            if (f.isAdded() && f.getUserVisibleHint()) return f;
        }
        throw new AssertionError("no current page in " + paged);
    }

    /**
     * Moves the shown screen's pager to the page at that index, waits for its load, and returns
     * that page's fragment.
     */
    private Fragment showTab(int index) {
        ViewPager pager = s.content().requireView().findViewById(R.id.pager);
        pager.setCurrentItem(index);
        s.app.settleNetwork(15000);
        return currentPage(s.content());
    }

    /**
     * Taps the toolbar search button and returns the SearchView from the content area in its open
     * state. The test fails if there is none.
     */
    private SearchView openSearch() {
        s.main().findViewById(R.id.search).performClick();
        AppDriver.idle();
        SearchView search = AppScreens.find(s.main().findViewById(R.id.content_fragment), SearchView.class);
        assertNotNull(s.screen(), search);
        if (search.isIconified()) {
            // a list's search view starts as its magnifier (the search screen's starts open): the user taps it
            search.findViewById(search.getResources().getIdentifier("search_button", "id", "android")).performClick();
            AppDriver.idle();
        }
        return search;
    }

    /** Scrolls the list to its last row, as a user's fling does. */
    private void scrollToEnd(ListView list) {
        // Selecting the last row moves the list to its end, which is where the tested screens ask
        // for their next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        s.app.settleNetwork(15000);
    }

    /**
     * Names only the adapter items that are BaseElements and skips the others, so the result can
     * be shorter than getCount. Items whose rows are off screen are still named.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof BaseElement) out.add(((BaseElement) o).getNameAsCharSequence().toString());
        }
        return out;
    }

    /**
     * Searches only attached rows, so the row must be on screen. The error lists every named item
     * of the adapter.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (AppScreens.has(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + names(list));
    }

    /**
     * Keeps only the shown TextViews, each followed by a newline. A hidden parent makes all its
     * children not shown, so a hidden subtree adds nothing.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * The date offset days from now, as yyyy-MM-dd in UTC. For example, day(0) is today's UTC date
     * and day(1) is tomorrow's.
     */
    private static String day(int offset) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC")); // user1's time zone on the stand-in
        // 86400000 ms is one day. The L suffix does the multiplication in long, so a large offset
        // cannot overflow int.
        return f.format(new java.util.Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * Calls the list's long-click listener with a view built by the adapter, so the row does not
     * have to be on screen.
     */
    private void longPress(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        s.app.settleNetwork(5000);
    }

    /**
     * Clicks the position through the list's item-click path with a view built by the adapter,
     * then waits for any load the click starts.
     */
    private void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        s.app.settleNetwork(15000);
    }

    /** Items 100, 101, ... of table 1000, titled prefix + id. */
    private void addItems(String prefix, int count) throws Exception {
        // Ids run from 100 to 99 + count. Every item has state 1 and owner 1 in project 10.
        for (int i = 100; i < 100 + count; i++) {
            s.server.store().items.put(i, new JSONObject().put("id", i).put("tableId", 1000).put("projectId", 10)
                    .put("lastModified", 1796000000L).put("values", new JSONObject().put("TITLE", prefix + i).put("STATE", 1).put("OWNER", 1)));
        }
    }

    // ------------------------------------------------------------------ report centre, listing, graph

    @Test
    public void reportCentreLoadsMoreReportsOnScrollAndSearchesByKeyword() throws Exception {
        // Adds 25 listing reports on table 1000, with ids 100 to 124, so the centre's All tab
        // needs a second page.
        for (int i = 100; i < 125; i++) {
            s.server.store().reports.put(i, new JSONObject().put("id", i).put("title", "Weekly report " + i).put("type", 1).put("tableId", 1000));
        }
        s.open(R.string.reports);
        // Index 3, the fourth tab, is the one that loads with viewcontext=all.
        ListView list = ((ListFragment) showTab(3)).getListView();
        // The first page holds 20 reports.
        assertEquals(20, list.getAdapter().getCount());
        int mark = s.mark();
        scrollToEnd(list);
        // The second page starts at record 20, in the same context and the same sort.
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("viewcontext=all&sortby=1,0") && r.contains("recno=20")));
        // the centre lists the reports of the selected application's tables: 7 of the seed and the 25 added
        assertEquals(32, names(list).size());
        assertTrue(names(list).contains("Weekly report 124"));

        SearchView search = openSearch();
        mark = s.mark();
        search.setQuery("state", true);
        s.app.settleNetwork(15000);
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("viewcontext=all") && r.contains("keywords=state")));
        // The keyword search replaces the list with the two reports whose titles match.
        assertEquals(java.util.Arrays.asList("Issues by State", "Issues in a State"), names(list));

        // a report opened from the search, then back: the search is open again with its query
        s.tap("Issues by State");
        assertTrue(String.valueOf(s.content()), s.content() instanceof GridLayoutReportFragment);
        s.back();
        SearchView again = AppScreens.find(s.main().findViewById(R.id.content_fragment), SearchView.class);
        assertNotNull(s.screen(), again);
        assertFalse(again.isIconified());
        assertEquals("state", again.getQuery().toString());
    }

    /**
     * A listing report loads more rows on scroll, expands a row's details on info, and drops a
     * deleted item when refreshed.
     */
    @Test
    public void listingReportLoadsMoreOnScrollExpandsARowAndRefreshesOnPull() throws Exception {
        // 25 extra items give the listing a second page.
        addItems("Extra issue ", 25);
        s.open(R.string.reports);
        s.tap("All Issues");
        ListView list = ((ListFragment) s.content()).getListView();
        assertEquals(20, list.getAdapter().getCount());
        int mark = s.mark();
        scrollToEnd(list);
        // The next page starts at record 20.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "recno=20"));
        assertEquals(30, names(list).size());

        // Back at the top, so IS-1's row is laid out and can be found among the attached children.
        list.setSelection(0);
        AppDriver.idle();
        TextView description = row(list, "IS-1: Laptop does not start").findViewById(R.id.description);
        assertEquals(View.GONE, description.getVisibility());
        // The info button expands the row's description, which showed the item's fields.
        row(list, "IS-1: Laptop does not start").findViewById(R.id.info).performClick();
        AppDriver.idle();
        // The row is looked up again, in case the list bound it to another view after the change.
        description = row(list, "IS-1: Laptop does not start").findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertTrue(description.getText().toString(), description.getText().toString().contains("State: In Progress"));

        // Deleting item 1 on the server gives the refresh a changed list to show.
        assertTrue(s.server.store().deleteItem(1));
        SwipeRefreshLayout pull = s.content().requireView().findViewById(R.id.swipe_refresh_layout);
        assertTrue(pull.isEnabled());
        // Robolectric runs no view animations: the test calls the refresh listener that the end of the pull's spinner animation calls
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Sets refreshing as the gesture would before the listener is called, so the test can see
        // it cleared once the load ends.
        pull.setRefreshing(true);
        mark = s.mark();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        s.app.settleNetwork(15000);
        // The refresh loads report 1 again.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "ReportId=1"));
        assertFalse(pull.isRefreshing());
        assertFalse(names(list).toString(), names(list).contains("IS-1: Laptop does not start"));
        assertTrue(names(list).contains("IS-2: No access to shared mailbox"));
    }

    /**
     * A graph report shows its table in a web view, and a link in the table drills down to a
     * filtered listing.
     */
    @Test
    public void graphReportShowsItsTableAndDrillsDownFromIt() {
        s.open(R.string.reports);
        s.tap("Issues per Owner");
        assertTrue(String.valueOf(s.content()), s.content() instanceof GraphReportFragment);
        WebView web = AppScreens.find(s.content().requireView(), WebView.class);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertNotNull("the table is loaded into the web view", page);
        // The table's markup and its threshold style reach the web view through
        // loadDataWithBaseURL.
        assertTrue(page.data, page.data.contains("rptTabulary") && page.data.contains(".rptHighThreshold {color: #c00000;}"));
        // the WebView resolves the table's root-relative link against its file:///android_asset/ base and hands it to the client
        String href = Jsoup.parse(page.data).select("a").first().attr("href");
        assertTrue(href, href.startsWith("/"));
        int mark = s.mark();
        web.getWebViewClient().shouldOverrideUrlLoading(web, "file://" + href);
        s.app.settleNetwork(15000);
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        // The drill-down carries its target and the row's value F5=1.
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("Target=DrillDown") && r.contains("F5=1")));
        List<String> rows = names(((ListFragment) s.content()).getListView());
        assertTrue(rows.toString(), rows.contains("IS-1: Laptop does not start") && !rows.contains("IS-3: Broken chair in room 4.12"));
    }

    /**
     * A report with no matching items shows its empty view, and no error dialog.
     */
    @Test
    public void emptyReportShowsTheEmptyViewWithoutAnError() {
        // user1's open items gone: My Open Issues lists nothing
        assertTrue(s.server.store().deleteItem(1) && s.server.store().deleteItem(2));
        s.open(R.string.reports);
        s.tap("My Open Issues");
        assertTrue(String.valueOf(s.content()), s.content() instanceof SimpleListReportFragment);
        CommonListFragment list = (CommonListFragment) s.content();
        // No rows are in the adapter, and the empty view is visible.
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Either no dialog has been shown, or the latest one is closed, so the empty result is not
        // reported as an error.
        assertTrue(AppDriver.dialogAndToast(), dialog == null || !dialog.isShowing());
    }

    // ------------------------------------------------------------------ calendars

    @Test
    public void calendarDayPagesStepByDayAndWeekPagesShowTheMonth() {
        // The Changes calendar opens on today's day page. Next moves it to tomorrow, and a
        // week-first calendar shows the current month.
        s.open(R.string.calendars);
        int mark = s.mark();
        s.tap("Changes");
        Fragment today = currentPage(s.content());
        assertTrue(String.valueOf(today), today instanceof CalendarDayFragment);
        // Today's page asks for today to tomorrow in UTC, with feed 902.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "startDateFilter=" + day(0) + "&endDateFilter=" + day(1) + "&feedaggregation=902"));
        // The upgrade event is absent from today's page and present on tomorrow's, which is how
        // the step by one day is shown.
        assertFalse(texts(today.requireView()), texts(today.requireView()).contains("Upgrade mail server"));
        today.requireView().findViewById(R.id.next).performClick();
        s.app.settleNetwork(15000);
        Fragment tomorrow = currentPage(s.content());
        // Next must put a different page object in view.
        assertTrue(tomorrow != today && tomorrow instanceof CalendarDayFragment);
        assertTrue(texts(tomorrow.requireView()), texts(tomorrow.requireView()).contains("Upgrade mail server"));

        // Change Calendar (its first page a week) is a report of another application: opened from its link
        s.app.openLink(s.server.url() + "/tmtrack/tmtrack.dll?shell=swc&ReportPage&template=reports/calendar&reportid=7");
        Fragment week = currentPage(s.content());
        assertTrue(String.valueOf(week), week instanceof CalendarMonthFragment);
        String month = new java.text.SimpleDateFormat("LLLL yyyy", java.util.Locale.getDefault()).format(new java.util.Date());
        assertTrue(texts(week.requireView()), texts(week.requireView()).contains(month));
    }

    /**
     * A tap on today's cell in the month grid opens the day page, which lists only that day's
     * events, and an event opens its record.
     */
    @Test
    public void calendarDayViewListsTheDaysEventsAndOpensOne() {
        s.open(R.string.reports);
        s.tap("Issue Due Dates");
        Fragment month = currentPage(s.content());
        MonthViewWrapper grid = month.requireView().findViewById(R.id.monthViewWrapper);
        // Waits until the grid has day cells after child 0.
        AppDriver.settle(5000, () -> grid.getChildCount() > 1);
        // the grid starts on the week day user1's profile starts weeks with (Sunday); child 0 is the drawn month
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int today = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The cell index is the number of days before the 1st in a week that starts on Sunday,
        // plus today - 1. For example, a month starting on a Wednesday (DAY_OF_WEEK 4) with today
        // the 10th gives (4 - 1 + 7) % 7 + 9 = 12, which is child 13.
        int cell = (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 7) % 7 + today - 1;
        int mark = s.mark();
        grid.getChildAt(1 + cell).performClick();
        s.app.settleNetwork(15000);
        Fragment dayPage = currentPage(s.content());
        assertTrue(String.valueOf(dayPage), dayPage instanceof CalendarDayFragment);
        // The day page loads report 4's events starting from today.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "reportid=4&template=jqueryjsonreport&startDateFilter=" + day(0)));
        RecyclerView events = dayPage.requireView().findViewById(R.id.recyclerView);
        View event = null;
        // If several rows carry the text, the last matching row is used.
        for (int i = 0; i < events.getChildCount(); i++) if (texts(events.getChildAt(i)).contains("Broken chair")) event = events.getChildAt(i);
        assertNotNull(texts(events), event);
        assertFalse("only the day's events", texts(events).contains("Laptop does not start"));
        mark = s.mark();
        event.performClick();
        s.app.settleNetwork(15000);
        assertTrue(String.valueOf(s.content()), s.content() instanceof FormFragment);
        // The event opens record 3.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "recordid=3"));
    }

    // ------------------------------------------------------------------ search

    @Test
    public void searchTabsCarryTheQueryAndStoredQueriesAreSuggested() {
        // The first search tab searches all projects. The last tab repeats the query for the
        // user's projects, and a stored query is offered as a suggestion.
        s.open(R.string.search_items);
        SearchView search = openSearch();
        int mark = s.mark();
        search.setQuery("printer", true);
        s.app.settleNetwork(15000);
        // The first tab's request has searchInMyProjects=false.
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("searchQuery=printer&") && r.contains("searchInMyProjects=false")));
        List<String> found = names(((ListFragment) currentPage(s.content())).getListView());
        assertTrue(found.toString(), found.stream().anyMatch(n -> n.contains("Printer on floor 2 jams")));

        ViewPager pager = s.content().requireView().findViewById(R.id.pager);
        // The last page is the tab for the user's own projects.
        int last = pager.getAdapter().getCount() - 1;
        assertEquals("All - My project", pager.getAdapter().getPageTitle(last).toString());
        mark = s.mark();
        showTab(last);
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("searchQuery=printer&") && r.contains("searchInMyProjects=true")));

        search = openSearch();
        // Passing false only types the text, so suggestions appear instead of a search being run.
        search.setQuery("pri", false);
        s.app.settleNetwork(15000);
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        assertEquals(1, suggestions.getCount());
        // Column 1 of the suggestion row holds the stored query text.
        assertEquals("printer", ((android.database.Cursor) suggestions.getItem(0)).getString(1));
        mark = s.mark();
        AutoCompleteTextView input = AppScreens.find(search, AutoCompleteTextView.class);
        // Calls the input's item-click listener for suggestion 0, as a tap on it would.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        s.app.settleNetwork(15000);
        assertEquals("printer", search.getQuery().toString());
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "searchQuery=printer&"));
    }

    /**
     * Search loads more results on scroll, saves two selected results for offline, and opens a
     * third.
     */
    @Test
    public void searchLoadsMoreResultsOnScrollSavesTwoForOfflineAndOpensOne() throws Exception {
        // 45 matching items give the results at least two pages of 20.
        addItems("Toner cartridge ", 45);
        s.open(R.string.search_items);
        openSearch().setQuery("toner", true);
        s.app.settleNetwork(15000);
        ListView list = ((ListFragment) currentPage(s.content())).getListView();
        // a layout pass between the answer and its rows can already ask for the next page (the list is empty then)
        int before = names(list).size();
        assertTrue(String.valueOf(before), before == 20 || before == 40);
        int mark = s.mark();
        scrollToEnd(list);
        // Pages hold 20 rows, so the next page number is before / 20: 1 after one page has loaded,
        // 2 after two.
        String next = "pageNum=" + before / 20 + "&";
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("searchQuery=toner&") && r.contains(next)));
        assertTrue(names(list).size() > before);

        list.setSelection(0);
        AppDriver.idle();
        // A long press on row 0 starts the selection, and a click on row 1 adds it.
        longPress(list, 0);
        click(list, 1);
        // The Save action sits in the window's action bar, not in the fragment's own view.
        View save = s.main().getWindow().getDecorView().findViewById(R.id.save);
        assertNotNull("the action mode offers Save\n" + s.screen(), save);
        save.performClick();
        s.app.settleNetwork(20000);
        List<OfflineItem> stored = CupboardDBHelper.getReadable().query(OfflineItem.class).list();
        assertEquals(2, stored.size());
        // Rows 0 and 1 are items 100 and 101.
        assertTrue(stored.stream().anyMatch(i -> i.recId == 100) && stored.stream().anyMatch(i -> i.recId == 101));

        mark = s.mark();
        // Once the selection has been saved, a click on row 2 opens item 102's form.
        click(list, 2);
        assertTrue(String.valueOf(s.content()), s.content() instanceof FormFragment);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "recordid=102"));
    }

    // ------------------------------------------------------------------ notifications

    @Test
    public void notificationsLoadMoreOnScrollAndTheUnreadMarkerMarksOneRead() throws Exception {
        // Adds 25 read notifications, ids 100 to 124, for user 1 on item 3. A higher id gets an
        // older timestamp.
        for (int i = 100; i < 125; i++) {
            s.server.store().notifications.put(i, new JSONObject().put("id", i).put("user", 1).put("itemId", 3)
                    .put("title", "Comment " + i).put("active", false).put("timestamp", 1790000000L - i));
        }
        s.open(R.string.notifications);
        ListView list = ((ListFragment) s.content()).getListView();
        // The first page holds 20 rows.
        assertEquals(20, list.getAdapter().getCount());
        int mark = s.mark();
        scrollToEnd(list);
        // The second page is page number 1, of 20 rows.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "notification/search?pageNum=1&rowsPerPage=20"));
        // 28 rows in all: the 25 added and the 3 seeded.
        assertEquals(28, names(list).size());

        list.setSelection(0);
        AppDriver.idle();
        // The marker is the row's favorite image, shown only on unread rows; CR-6's is hidden.
        ImageView marker = row(list, "IS-2 Assigned to you").findViewById(R.id.favorite);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(View.GONE, row(list, "CR-6 Waiting for approval").findViewById(R.id.favorite).getVisibility());
        mark = s.mark();
        marker.performClick();
        s.app.settleNetwork(15000);
        // Marking one row read also asks the server again for the unread count.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "markAsReadSelected") && any(s.requestsSince(mark), "countAllUnread"));
        // Only notification 1 becomes read, while notification 2 stays unread.
        assertFalse(s.server.store().notifications.get(1).optBoolean("active"));
        assertTrue(s.server.store().notifications.get(2).optBoolean("active"));
        assertEquals(View.GONE, row(list, "IS-2 Assigned to you").findViewById(R.id.favorite).getVisibility());
    }

    /**
     * In edit mode, Mark as read changes only the selected notification, and Delete removes only
     * the selected one.
     */
    @Test
    public void notificationsEditModeMarksSelectedReadAndDeletesSelected() {
        s.open(R.string.notifications);
        Fragment notifications = s.content();
        ListView list = ((ListFragment) notifications).getListView();
        // The Edit item starts selection, and a tap then selects a row.
        notifications.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.edit));
        AppDriver.idle();
        s.tap("IS-1 Note added");
        int mark = s.mark();
        s.main().getWindow().getDecorView().findViewById(R.id.mark_as_read).performClick();
        s.app.settleNetwork(15000);
        // Marking read reloads the list through notification/search.
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "markAsReadSelected") && any(s.requestsSince(mark), "notification/search"));
        assertFalse(s.server.store().notifications.get(2).optBoolean("active"));
        assertTrue("not selected, still unread", s.server.store().notifications.get(1).optBoolean("active"));

        notifications.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.edit));
        AppDriver.idle();
        s.tap("CR-6 Waiting for approval");
        mark = s.mark();
        s.main().getWindow().getDecorView().findViewById(R.id.delete).performClick();
        s.app.settleNetwork(15000);
        assertTrue(s.requestsSince(mark).toString(), any(s.requestsSince(mark), "removeSelected"));
        // Notification 3 is removed from the store.
        assertFalse(s.server.store().notifications.containsKey(3));
        // The two remaining notifications, in the list's order.
        assertEquals(java.util.Arrays.asList("IS-2 Assigned to you", "IS-1 Note added"), names(list));
    }
}
