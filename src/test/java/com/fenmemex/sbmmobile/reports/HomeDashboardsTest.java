/*
 * Robolectric tests of the home screen after login, run against a local test server: the app
 * switcher and more-apps list, existing and new dashboards, the server's colour palette and the
 * notifications badge. Each test gets a fresh AppScreens in logIn, and stop shuts down its server
 * afterwards. The private helpers read and tap drawer rows by their text, open and close the
 * drawer without animation, find a dialog shown by any nested fragment, tap toolbar menu items and
 * fake a pull-to-refresh gesture. Tests check the shown fragment, the screen text and the requests
 * sent since a mark, and some first change the server's store to set up the case.
 */
package com.fenmemex.sbmmobile.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.sbmmobile.AppDriver;
import com.fenmemex.sbmmobile.MoreAppsList;
import com.fenmemex.sbmmobile.dashboard.DashboardCreatorFragment;
import com.fenmemex.sbmmobile.dashboard.DashboardFragment;
import com.fenmemex.mobilecore.homescreen.ListEditMode;
import androidx.appcompat.view.ActionMode;
import org.robolectric.fakes.RoboMenuItem;
import com.jaredrummler.cyanea.Cyanea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.sbmmobile.dashboard.AddReportFragment;
import com.fenmemex.sbmmobile.dashboard.WelcomeFragment;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import standin.server.StandInServer;

/** Home jobs after login: app switcher, more apps, dashboards, server theme, notification badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardsTest {

    /**
     * Replaced before every test, so no screen or server state carries over from one test to the
     * next.
     */
    private AppScreens s;

    /**
     * Runs before each test, so every test starts from its own AppScreens and its own server.
     */
    @Before
    public void logIn() {
        s = new AppScreens();
    }

    @After
    public void stop() {
        // JUnit runs @After even when the test failed, so the server is stopped on every outcome.
        s.server.stop();
    }

    /**
     * Row texts come from views the adapter builds fresh for each position, not from the list's
     * attached children, so rows scrolled out of sight are included too. A row's texts are joined
     * with '|', so a row holding the texts "Changes" and "3" becomes "Changes|3".
     */
    private List<String> drawerRows() {
        ListView list = s.main().findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.join("|", texts(adapter.getView(i, null, list))));
        return rows;
    }

    /**
     * Clicks the first row that has a text exactly equal to the given one, then waits for the
     * network with a limit of 10000. If no row matches it fails and lists every drawer row.
     */
    private void tapDrawerRow(String text) {
        ListView list = s.main().findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Each text is trimmed and then compared in full, so "Changes" does not match a row
            // that reads "Changes (Change Management)".
            if (texts(row).stream().anyMatch(t -> t.trim().equals(text))) {
                // A click on the detached view built by the adapter still reaches the list's
                // item-click listener, with this position and id.
                list.performItemClick(row, i, adapter.getItemId(i));
                s.app.settleNetwork(10000);
                return;
            }
        }
        // Reached only when no row matched. The message lists the rows as drawerRows joins them.
        throw new AssertionError("no drawer row " + text + " in " + drawerRows());
    }

    /**
     * Depth-first walk that returns every TextView's text in tree order, parents before children,
     * whether or not the view is shown. A null text is added as the string "null".
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /** Opens the drawer as a swipe does (its listener refreshes the unread count), then the app switcher. */
    private void openDrawer() {
        ((DrawerLayout) s.main().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Lets the unread-count request started by the drawer's listener be answered before any
        // row is read.
        s.app.settleNetwork(5000);
    }

    /**
     * The drawer must be open before the switcher spinner in it can be clicked. The click swaps
     * the drawer's rows for the list of applications.
     */
    private void openSwitcher() {
        openDrawer();
        s.main().findViewById(R.id.context_spinner).performClick();
        AppDriver.idle();
    }

    /** Ends the drawer's closing slide (Robolectric draws no frames); its listener collapses the app switcher. */
    private void animate() {
        ((DrawerLayout) s.main().findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        AppDriver.idle();
    }

    /** The view of the dialog that a fragment (at any depth) shows, or null. */
    private static View dialogView(FragmentManager fm) {
        // Fragments are searched in the manager's order, depth first, and the first DialogFragment
        // with a live dialog wins. Child managers are searched only for added fragments, because
        // getChildFragmentManager throws on a fragment that is not attached to a host.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
            View v = f.isAdded() ? dialogView(f.getChildFragmentManager()) : null;
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Picking "Changes" must put its name on the switcher and, once the drawer has closed, rebuild
     * the drawer as that application's menu.
     */
    @Test
    public void appSwitcherRebuildsTheMenuForThePickedApp() {
        openSwitcher();
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains("Changes")));
        tapDrawerRow("Changes");
        // Closing the drawer collapses the switcher, so the rows read next are the menu entries
        // rather than the list of applications.
        animate();
        TextView switcher = s.main().findViewById(R.id.context_spinner);
        assertTrue(switcher.getText().toString(), switcher.getText().toString().contains("Changes"));
        // Settings is one of the menu entries and not the name of an application, so finding it
        // shows that the rebuilt menu is listed.
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains(s.main().getString(R.string.settings))));
    }

    /**
     * More apps shows every application in MoreAppsList, and picking one there switches the app
     * just as the switcher does.
     */
    @Test
    public void moreAppsListsAllApplicationsAndAPickSwitches() {
        openSwitcher();
        tapDrawerRow(s.main().getString(R.string.more_apps));
        assertTrue(String.valueOf(s.content()), s.content() instanceof MoreAppsList);
        // The list may show an application by its full name or by its short name, so any one of
        // the three texts passes.
        assertTrue(s.screen(), AppScreens.has(s.content().getView(), "Change Management")
                || s.screen().contains("Change Management") || s.screen().contains("Changes"));
        View list = s.content().getView();
        assertTrue(s.screen(), AppScreens.tapIn(list, "Changes (Change Management)"));
        // The tap in the list does not settle the network by itself, so the switch is waited for
        // before the label is read.
        s.app.settleNetwork(10000);
        TextView switcher = s.main().findViewById(R.id.context_spinner);
        // "Change" matches both "Changes" and "Change Management", so either form of the label
        // passes.
        assertTrue(switcher.getText().toString(), switcher.getText().toString().contains("Change"));
    }

    /**
     * Opens My Dashboard from the bottom sheet, then taps its widget and expects the widget's
     * report to replace the dashboard.
     */
    @Test
    public void pickAnExistingDashboardListsItsWidgetsAndATapOpensTheReport() {
        pickMyDashboard();
        assertTrue(s.screen(), s.screen().contains("My Open Issues"));
        // Holds the shown fragment so that it can be compared by identity after the tap. A
        // different object means a new screen was opened.
        Object dashboard = s.content();
        s.tap("My Open Issues");
        assertFalse(s.screen(), dashboard == s.content());
    }

    /** From the welcome screen, picks "My Dashboard" in the bottom sheet of existing dashboards. */
    private void pickMyDashboard() {
        s.open(R.string.dashboard);
        // use_existing opens the sheet of existing dashboards as a dialog, and dialogView then
        // searches the fragment tree for it.
        s.main().findViewById(R.id.use_existing).performClick();
        s.app.settleNetwork(5000);
        View sheet = dialogView(s.main().getSupportFragmentManager());
        // When no dialog fragment has a dialog yet, the sheet is null and the short-circuit fails
        // the assert instead of calling tapIn with null.
        assertTrue(s.screen(), sheet != null && AppScreens.tapIn(sheet, "My Dashboard"));
        s.app.settleNetwork(10000);
    }

    /**
     * In edit mode, tapping a widget unchecks it, and Done saves the change and hides that widget
     * from the dashboard.
     */
    @Test
    public void editModeHidesTheUncheckedWidget() throws Exception {
        pickMyDashboard();
        DashboardFragment dashboard = (DashboardFragment) s.content();
        tapMenu(R.id.edit);
        assertTrue(dashboard.isEditMode());
        s.tap("Activity");
        int mark = s.mark();
        ListEditMode<?> edit = dashboard.getListEditMode();
        // onActionItemClicked needs the ActionMode that the edit mode started. That field is
        // private, so it is read by reflection and passed in with a fake Done menu item.
        java.lang.reflect.Field modeField = ListEditMode.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        edit.onActionItemClicked((ActionMode) modeField.get(edit), new RoboMenuItem(R.id.done));
        s.app.settleNetwork(10000);
        // Requests are joined and lowercased, so the path check does not depend on letter case.
        String sent = String.join("\n", s.requestsSince(mark)).toLowerCase();
        assertTrue(sent, sent.contains("menuitem/update"));
        // The quoted "Activity" must be gone while My Open Issues stays. The quotes match the
        // widget's whole title, as the other whole-title checks do.
        assertTrue(s.screen(), s.screen().contains("My Open Issues") && !s.screen().contains("\"Activity\""));
    }

    /**
     * Create new opens DashboardCreatorFragment. Done, with the candidate widgets as listed, must
     * send both the view/create and the addtomenu requests.
     */
    @Test
    public void createANewDashboardFromTheCandidateWidgets() {
        s.open(R.string.dashboard);
        s.main().findViewById(R.id.create_new).performClick();
        s.app.settleNetwork(10000);
        assertTrue(String.valueOf(s.content()), s.content() instanceof DashboardCreatorFragment);
        int mark = s.mark();
        tapMenu(R.id.done);
        String sent = String.join("\n", s.requestsSince(mark)).toLowerCase();
        assertTrue(sent, sent.contains("view/create") && sent.contains("addtomenu"));
    }

    /**
     * The server's palette sets Cyanea's primary colour and the toolbar background at login, and
     * logging out puts back the app's own primary colour.
     */
    @Test
    public void serverPaletteColoursTheToolbarAndLogOutResetsIt() {
        int red = Color.parseColor("#ff0000"); // --palette-38 of the stand-in, the primary colour
        assertEquals(red, Cyanea.getInstance().getPrimary());
        View toolbar = s.main().findViewById(R.id.toolbar);
        // The toolbar is painted with a ColorDrawable, and the cast fails the test if it is
        // anything else.
        assertEquals(red, ((ColorDrawable) toolbar.getBackground()).getColor());

        tapDrawerRow(s.main().getString(R.string.logout));
        // The logout row is tapped through the drawer, and tapDrawerRow settles the network before
        // the colour is checked.
        assertEquals(standardPrimary(), Cyanea.getInstance().getPrimary());
    }

    /** The app's own primary colour (an activity's resources answer the theme's current colour instead). */
    private int standardPrimary() {
        // Reads the colour from the application's resources, so the current theme of the activity
        // cannot change it.
        int standard = s.main().getApplication().getResources().getColor(R.color.cyanea_primary, null);
        // If the app's own primary colour were also red, a reset to it could not be told apart
        // from the palette colour, so the test stops here instead.
        assertTrue(standard != Color.parseColor("#ff0000"));
        return standard;
    }

    /**
     * The drawer's Notifications row carries the unread count in parentheses, e.g. "Notifications
     * (2)" when the server holds two unread notifications for this user.
     */
    @Test
    public void notificationsEntryShowsTheUnreadCount() {
        openDrawer();
        String entry = s.main().getString(R.string.notifications) + " (2)";
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains(entry)));
    }

    /** Taps an item of the options menu in the toolbar of the shown screen (it must be there and enabled). */
    private void tapMenu(int id) {
        // Looks for the toolbar inside the shown fragment's view, not the activity's, so the menu
        // is the one that screen filled in.
        Toolbar bar = s.content().getView().findViewById(R.id.toolbar);
        MenuItem item = bar.getMenu().findItem(id);
        // A missing or disabled item fails the test with the screen text, instead of the call
        // doing nothing.
        assertTrue(s.screen(), item != null && item.isEnabled());
        // performIdentifierAction runs the menu's item-selected handling just as a tap on the item
        // would. The network is then settled so the test can check the requests the tap caused.
        bar.getMenu().performIdentifierAction(id, 0);
        s.app.settleNetwork(10000);
    }

    /** Pulls the shown list down with a finger far enough to refresh it, and lets the spinner settle. */
    private void pullToRefresh() {
        // Simulates a pull, ends the spinner's slide, then settles the network so the refresh load
        // has been answered.
        SwipeRefreshLayout swipe = s.content().getView().findViewById(R.id.swipe_refresh_layout);
        // The finger goes down at the layout's horizontal middle at y 10.
        float x = swipe.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // 50 moves, from y 20 to y 1000 in steps of 20, with event times that grow with y. That is
        // far beyond the distance that triggers a refresh.
        for (int y = 20; y <= 1000; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        // Idling the main looper for one second runs the callbacks and timed steps that the
        // gesture posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the pull started a refresh", swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's slide into place never reports its end:
        // end it as View.draw does, which hands over to the refresh listener.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            View child = swipe.getChildAt(i);
            // Only the spinner child is ended. It is matched by its simple class name because the
            // test cannot refer to its class.
            if (!child.getClass().getSimpleName().equals("CircleImageView")) continue;
            try {
                // getDeclaredMethod on View finds the protected onAnimationEnd, and invoking it on
                // the child runs the child's own override of it.
                java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            } catch (ReflectiveOperationException e) {
                // Any failure to look up or call the method fails the test as an AssertionError.
                throw new AssertionError(e);
            }
        }
        s.app.settleNetwork(10000);
    }

    /**
     * Pulling to refresh must load the widgets again from the server, so a widget renamed there
     * shows its new name.
     */
    @Test
    public void pullToRefreshShowsTheWidgetsAsTheServerNowHasThem() throws Exception {
        pickMyDashboard();
        // Renames the first widget of dashboard 301 in the server's store after the dashboard is
        // shown, so only a fresh load can show the new name.
        JSONObject widget = s.server.store().dashboards.get(301).getJSONArray("widgets").getJSONObject(0);
        widget.put("name", "My Open Bugs"); // renamed by another client
        int mark = s.mark();
        pullToRefresh();
        // The refresh must ask for the widgets of dashboard 301 through menuitem/all, with the
        // dashboard id as parentid.
        assertTrue(String.join("\n", s.requestsSince(mark)), String.join("\n", s.requestsSince(mark)).toLowerCase().contains("menuitem/all?parentid=301"));
        assertTrue(s.screen(), s.screen().contains("\"My Open Bugs\"") && !s.screen().contains("\"My Open Issues\""));
    }

    /**
     * The create_dashboard menu item forgets the saved dashboard and returns to the welcome screen
     * with both setup buttons on show.
     */
    @Test
    public void startTheSetupAgainForgetsTheDashboardAndShowsTheWelcome() {
        pickMyDashboard();
        tapMenu(R.id.create_dashboard);
        assertTrue(String.valueOf(s.content()), s.content() instanceof WelcomeFragment);
        // The static saved-dashboard flag must be cleared, so a later start does not open the old
        // dashboard again.
        assertFalse(DashboardFragment.isSavedDashboard());
        assertTrue(s.screen(), s.main().findViewById(R.id.create_new).isShown() && s.main().findViewById(R.id.use_existing).isShown());
    }

    /**
     * Add report opens AddReportFragment. Tapping a report on its All tab creates a widget and
     * returns to the dashboard with that widget added.
     */
    @Test
    public void addAReportWidgetFromTheReportCentre() {
        pickMyDashboard();
        tapMenu(R.id.add_report);
        assertTrue(String.valueOf(s.content()), s.content() instanceof AddReportFragment);
        TabLayout tabs = s.content().getView().findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Selects the tab whose text equals the All string. contentEquals compares the String
            // with the tab's CharSequence text.
            if (s.main().getString(R.string.all).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        s.app.settleNetwork(10000);
        int mark = s.mark();
        s.tap("Issues by Priority");
        String sent = String.join("\n", s.requestsSince(mark)).toLowerCase();
        assertTrue(sent, sent.contains("menuitem/create"));
        assertTrue(String.valueOf(s.content()), s.content() instanceof DashboardFragment);
        // The new widget is shown together with My Open Issues, so adding a widget keeps the
        // dashboard's existing widgets.
        assertTrue(s.screen(), s.screen().contains("\"Issues by Priority\"") && s.screen().contains("\"My Open Issues\""));
    }

    /**
     * After logging out from a server with a palette and logging in to a server without one, the
     * app must show its own primary colour.
     */
    @Test
    public void switchingToAnotherServerDropsThePaletteOfTheFormerOne() throws Exception {
        // A second server is started for this test only. The @After method stops only the first
        // one, so the finally block stops this one.
        StandInServer other = StandInServer.start(0);
        // Without a palette in its store, this server gives no colour theme at login.
        other.store().server.remove("palette"); // this server has no colour theme
        try {
            tapDrawerRow(s.main().getString(R.string.logout));
            // A new driver runs the login against the second server, so the colours checked below
            // come from that login.
            AppDriver app = new AppDriver(other);
            app.startMain();
            app.followToLogin();
            assertTrue(app.logIn(other.url(), "user1", "1", 30000));
            int standard = standardPrimary();
            // The primary colour must be the app's own and not the red left over from the former
            // server's palette.
            assertEquals(standard, Cyanea.getInstance().getPrimary());
            View toolbar = app.main.get().findViewById(R.id.toolbar);
            assertEquals(standard, ((ColorDrawable) toolbar.getBackground()).getColor());
        } finally {
            other.stop();
        }
    }

    /**
     * Opens the Team Overview dashboard and taps its link widget, which must hand the link's
     * address to the system as an ACTION_VIEW intent.
     */
    @Test
    public void aLinkWidgetOpensItsLink() {
        s.open(R.string.dashboard);
        s.main().findViewById(R.id.use_existing).performClick();
        s.app.settleNetwork(5000);
        assertTrue(s.screen(), AppScreens.tapIn(dialogView(s.main().getSupportFragmentManager()), "Team Overview"));
        s.app.settleNetwork(10000);
        s.tap("Service Status");
        // Robolectric records the intents the activity starts, and this returns the next one, or
        // null if none was started.
        Intent opened = shadowOf(s.main()).getNextStartedActivity();
        assertTrue(String.valueOf(opened), opened != null && Intent.ACTION_VIEW.equals(opened.getAction())
                && "https://status.example.com/board".equals(String.valueOf(opened.getData())));
    }

    /**
     * When the dashboard is gone from the server, the refresh ends at the error answer and the
     * list shows its empty view instead of the widgets loaded before.
     */
    @Test
    public void aDashboardAnswerWithAnErrorBodyShowsTheEmptyViewNotTheOldWidgets() {
        pickMyDashboard();
        s.server.store().dashboards.remove(301); // deleted by another client: the server answers an error body
        int mark = s.mark();
        pullToRefresh();
        String sent = String.join("\n", s.requestsSince(mark)).toLowerCase();
        // The dashboard itself is asked for through menuitem/301. The error answer stops the
        // refresh before the widget list request, menuitem/all, is sent.
        assertTrue(sent, sent.contains("menuitem/301") && !sent.contains("menuitem/all"));
        assertTrue(s.screen(), !s.screen().contains("\"My Open Issues\""));
        // The empty view stands in for the widgets that were held from the earlier load.
        assertTrue(s.screen(), ((CommonListFragment) s.content()).getEmptyView().isShown());
    }

    /**
     * When there are more candidate widgets than DashboardFragment.MAX_WIDGETS_QUANTITY, Done
     * shows a dialog about the limit and sends no view/create request.
     */
    @Test
    public void creatingADashboardWithMoreWidgetsThanTheLimitIsRefused() throws Exception {
        org.json.JSONArray widgets = s.server.store().dashboards.get(302).getJSONArray("widgets");
        // Adds MAX_WIDGETS_QUANTITY extra widgets to dashboard 302, with ids 901 upward and report
        // ids 101 upward. Its candidates then exceed the limit whatever the seed already held.
        for (int i = 1; i <= DashboardFragment.MAX_WIDGETS_QUANTITY; i++) {
            widgets.put(new JSONObject().put("id", 900 + i).put("name", "Extra " + i).put("display", 2)
                    .put("reference", new JSONObject().put("url", "tmtrack.dll?shell=swc&ReportPage&Template=reports%2Flist&ReportId=" + (100 + i))));
        }
        s.open(R.string.dashboard);
        s.main().findViewById(R.id.create_new).performClick();
        s.app.settleNetwork(10000);
        // The creator must list more candidates than the limit before Done is tapped.
        assertTrue(s.screen(), ((CommonListFragment) s.content()).getListAdapter().getCount() > DashboardFragment.MAX_WIDGETS_QUANTITY);
        int mark = s.mark();
        tapMenu(R.id.done);
        String sent = String.join("\n", s.requestsSince(mark)).toLowerCase();
        // The refusal happens in the app, so no view/create request reaches the server.
        assertFalse(sent, sent.contains("view/create"));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, and the collected dialog and toast text must
        // name the limit.
        assertTrue(dialog != null && dialog.isShowing()
                && AppDriver.dialogAndToast().contains("only 15 widgets"));
    }
}
