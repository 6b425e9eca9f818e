/*
 * Walks the system analytics screen after login with the AdminScreens rule. Dashboard widgets are
 * added through the FAB sheet by host and then property. A widget shows its live value, is stored
 * in default preferences under a key ending in the user, and opens a live chart whose menu toggles
 * grid and smoothing. A long-press drag reorders widgets and the new order is stored. The
 * properties page is filtered and sorted from its sheet, and a history row opens a chart image
 * that can be shared. The history also takes a date range, a failed chart fetch stops loading with
 * a toast, and a deep link opens the history page.
 */
package com.fenmemex.mobilecore.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.admin.view.MinimalChart;
import com.google.android.material.datepicker.MaterialDatePicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;

/** System analytics from the drawer after login: dashboard, properties, history, and the deep link to history. */
@RunWith(RobolectricTestRunner.class)
public class SystemAnalyticsJobsTest {

    @Rule public AdminScreens s = new AdminScreens();

    private Fragment openAnalytics() {
        // Every test starts here, so each one fails early if the drawer entry leads anywhere but
        // the analytics screen.
        Fragment screen = s.openFromDrawer(R.string.system_analytics);
        assertTrue(screen instanceof SystemAnalyticsFragment);
        return screen;
    }

    /** FAB, host, then a property of that host: the dashboard gets a widget. */
    private void addWidget(Fragment screen, String host, String property) {
        // Page 0 of the screen is the dashboard; its FAB opens the add-widget sheet in the
        // screen's child fragment manager.
        AnalyticsDashboardFragment dashboard = s.page(screen, 0);
        dashboard.requireView().findViewById(R.id.fab_button).performClick();
        s.settle();
        View sheet = AdminScreens.dialog(screen.getChildFragmentManager(), AddWidgetDialogFragment.class).getDialog().getWindow().getDecorView();
        // The host is chosen from a popup first; the property is then clicked by its text in the
        // sheet's list.
        s.pickFromPopup(sheet.findViewById(R.id.host_chip), host);
        AdminScreens.textView(sheet.findViewById(R.id.recyclerView), property).performClick();
        s.settle();
    }

    private static RecyclerView list(Fragment page) {
        return page.requireView().findViewById(R.id.recyclerView);
    }

    private static String text(View row, int id) {
        // Reads a TextView's text by id inside a row; it throws if the view with that id is not a
        // TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardAddsALiveWidgetAndOpensItsChartWithToggles() {
        Fragment screen = openAnalytics();
        addWidget(screen, "app1", "CPU Usage");

        RecyclerView widgets = list(s.page(screen, 0));
        // The widget's value arrives after a getValue request, so the test waits for one row with
        // a non-blank value rather than for the row alone.
        s.until(() -> widgets.getChildCount() == 1 && !text(widgets.getChildAt(0), R.id.textViewValue).trim().isEmpty());
        View row = widgets.getChildAt(0);
        assertEquals("CPU Usage", text(row, R.id.textViewLabel));
        assertEquals("app1", text(row, R.id.textViewHost));
        assertTrue(text(row, R.id.textViewValue).endsWith("%"));
        assertFalse(s.requests("/system-analytics/resources/getValue?propName=CPU%20Usage&host=app1").isEmpty());
        // The stored key starts with the widgets prefix as spelled and ends with the user, so
        // widgets are kept per server and user.
        assertTrue("kept for this server and user", PreferenceManager.getDefaultSharedPreferences(s.main).getAll().keySet().stream()
                .anyMatch(k -> k.startsWith("analitycs_widgets_") && k.endsWith("_user1")));

        row.performClick();
        s.settle();
        assertTrue(s.content() instanceof LiveChartFragment);
        View chartScreen = s.content().requireView();
        assertEquals("CPU Usage", ((Toolbar) chartScreen.findViewById(R.id.toolbar)).getTitle().toString());
        MinimalChart chart = chartScreen.findViewById(R.id.gradientChart);
        // Grid lines start on, while smoothing's start value is only recorded; each menu click
        // flips one of them.
        assertTrue(chart.getGridLines());
        boolean smoothing = chart.getSmoothing();
        assertTrue(shadowOf(s.main).clickMenuItem(R.id.grid));
        assertTrue(shadowOf(s.main).clickMenuItem(R.id.smoothing));
        assertFalse(chart.getGridLines());
        assertEquals(!smoothing, chart.getSmoothing());
    }

    private static void touch(RecyclerView list, long downTime, int action, float x, float y) {
        // The gesture shares one down time across its events, and each event is dispatched
        // straight to the list and then recycled.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A long press on the first widget picks it up; dragged below the second, the two change places, kept so. */
    @Test
    public void dragReordersTheWidgetsAndKeepsTheOrder() {
        Fragment screen = openAnalytics();
        addWidget(screen, "app1", "CPU Usage");
        addWidget(screen, "app1", "Memory Usage");
        RecyclerView widgets = list(s.page(screen, 0));
        s.until(() -> widgets.getChildCount() == 2);
        assertEquals("CPU Usage", text(widgets.getChildAt(0), R.id.textViewLabel));

        View first = widgets.getChildAt(0);
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        touch(widgets, down, android.view.MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout by 100 ms makes the press count as a long press,
        // which picks the widget up.
        AdminScreens.advance(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        // no looper turns between the moves and the lift: a widget held by the list's lower edge makes the
        // helper scroll on every frame for as long as it is held
        float step = first.getHeight() / 8f;
        // Ten steps of one eighth of a row move the finger 1.25 rows down from the first row's
        // centre. That ends a quarter row past the second row's centre, if the rows have no gap.
        for (int i = 1; i <= 10; i++) touch(widgets, down, android.view.MotionEvent.ACTION_MOVE, x, y + i * step);
        touch(widgets, down, android.view.MotionEvent.ACTION_UP, x, y + 10 * step);
        // A second of clock time lets the drop finish before the order is read.
        AdminScreens.advance(java.time.Duration.ofSeconds(1));
        s.settle();

        assertEquals("Memory Usage", text(widgets.getChildAt(0), R.id.textViewLabel));
        assertEquals("CPU Usage", text(widgets.getChildAt(1), R.id.textViewLabel));
        String stored = PreferenceManager.getDefaultSharedPreferences(s.main).getAll().entrySet().stream()
                .filter(e -> e.getKey().startsWith("analitycs_widgets_")).map(e -> String.valueOf(e.getValue())).findFirst().orElse("");
        // The stored value must name Memory Usage before CPU Usage, so the swap survives in
        // preferences and not only on screen.
        assertTrue(stored, stored.indexOf("Memory Usage") >= 0 && stored.indexOf("Memory Usage") < stored.indexOf("CPU Usage"));
    }

    @Test
    public void propertiesAreFilteredAndShowTheirDescription() {
        Fragment screen = openAnalytics();
        s.tab(screen, R.id.nav_properties);
        // Page 1 is the properties list, and it must already hold rows before any filter is
        // applied.
        AnalyticsPropertiesFragment properties = s.page(screen, 1);
        RecyclerView rows = list(properties);
        assertTrue(rows.getChildCount() > 0);

        properties.requireView().findViewById(R.id.fab_button).performClick();
        s.settle();
        View sheet = AdminScreens.dialog(properties.getParentFragmentManager(), AnalyticsFilterFragment.class).getDialog().getWindow().getDecorView();
        s.pickFromPopup(sheet.findViewById(R.id.component_chip), "Database");
        s.pickFromPopup(sheet.findViewById(R.id.sort_chip), "Property");

        // Picking the Property sort sends sortField=name in descending order together with the
        // Database component.
        assertFalse(s.requests("/system-analytics/properties/data?sortField=name&sortDirection=descend&component=Database").isEmpty());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each shown row's group path must begin with the chosen component.
            assertTrue(text(rows.getChildAt(i), R.id.textComponentGroup).startsWith("Database > "));
        }
        rows.getChildAt(0).performClick();
        // A zero advance runs the tasks already posted, so the description dialog is shown before
        // it is read.
        AdminScreens.advance(java.time.Duration.ZERO);
        assertNotNull(AdminScreens.textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Processor load of the host"));
    }

    @Test
    public void historySharesAChartImageAndTakesADateRange() {
        Fragment screen = openAnalytics();
        s.tab(screen, R.id.nav_history);
        AnalyticsNotificationsFragment history = s.page(screen, 2);
        RecyclerView rows = list(history);
        assertTrue(rows.getChildCount() > 0);

        rows.getChildAt(0).performClick();
        s.settle();
        // A history row's chart opens in the activity's popup_fragment container rather than as a
        // page.
        ChartImageFragment chart = (ChartImageFragment) s.main.getSupportFragmentManager().findFragmentById(R.id.popup_fragment);
        assertNotNull(chart);
        Toolbar toolbar = chart.requireView().findViewById(R.id.toolbar);
        // Share stays disabled until the chart image has been fetched, so the test waits for it.
        s.until(() -> toolbar.getMenu().findItem(R.id.share).isEnabled());
        assertFalse(s.requests("/system-analytics/history/chart?id=").isEmpty());
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(s.main.getApplication()).getNextStartedActivity();
        // Activities started earlier are skipped until the chooser intent appears.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(s.main.getApplication()).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps a SEND intent carrying the PNG as a stream Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Back closes the chart popup so that the history's menu is used next.
        s.main.getOnBackPressedDispatcher().onBackPressed();
        s.settle();

        assertTrue(shadowOf(s.main).clickMenuItem(R.id.set_date_range));
        s.settle();
        LocalDate month = LocalDate.now(ZoneOffset.UTC).minusDays(4).withDayOfMonth(1);
        long first = month.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // The range covers 14 days, from the 1st to the 14th of that month.
        long last = month.plusDays(13).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        s.pickDateRange(AdminScreens.dialog(history.getParentFragmentManager(), MaterialDatePicker.class), first, last);
        // the picker's last day is included: the request ends at the next midnight
        assertFalse(s.requests("/system-analytics/history/data?startDate=" + first + "&endDate=" + (last + 86_400_000L)).isEmpty());
    }

    @Test
    public void aChartThatCannotBeFetchedStopsLoadingAndSaysSo() {
        Fragment screen = openAnalytics();
        s.tab(screen, R.id.nav_history);
        RecyclerView rows = list(s.page(screen, 2));
        assertTrue(rows.getChildCount() > 0);
        // Stopping the mock server makes the chart fetch fail, while the already loaded rows stay.
        s.server.stop(); // the network fails before the chart is fetched

        rows.getChildAt(0).performClick();
        s.settle();
        ChartImageFragment chart = (ChartImageFragment) s.main.getSupportFragmentManager().findFragmentById(R.id.popup_fragment);
        // Loading must stop (the progress view goes GONE) and the toast must report the failure.
        s.until(() -> chart.requireView().findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(s.main.getString(R.string.failed_to_load_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinkOpensTheHistory() {
        // The link uses the app scheme with the mock server's host and port and the
        // system-analytics path.
        s.app.openLink("sbmmobile://" + Uri.parse(s.server.url()).getAuthority() + "/system-analytics");
        Fragment screen = s.content();
        assertTrue(screen instanceof SystemAnalyticsFragment);
        // The deep link lands on page 2, the history, and loads its data.
        assertEquals(2, ((ViewPager) screen.requireView().findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(s.requests("/system-analytics/history/data?").isEmpty());
    }
}
