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

import androidx.core.content.ContextCompat;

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

import java.util.ArrayList;
import java.util.List;

/** Home jobs of issue 4 after login: app switcher, more apps, dashboards, server theme, notification badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardsTest {

    private AppScreens s;

    @Before
    public void logIn() {
        s = new AppScreens();
    }

    @After
    public void stop() {
        s.server.stop();
    }

    private List<String> drawerRows() {
        ListView list = s.main().findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.join("|", texts(adapter.getView(i, null, list))));
        return rows;
    }

    private void tapDrawerRow(String text) {
        ListView list = s.main().findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).stream().anyMatch(t -> t.trim().equals(text))) {
                list.performItemClick(row, i, adapter.getItemId(i));
                s.app.settleNetwork(10000);
                return;
            }
        }
        throw new AssertionError("no drawer row " + text + " in " + drawerRows());
    }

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
        s.app.settleNetwork(5000);
    }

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
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
            View v = f.isAdded() ? dialogView(f.getChildFragmentManager()) : null;
            if (v != null) return v;
        }
        return null;
    }

    @Test
    public void appSwitcherRebuildsTheMenuForThePickedApp() {
        openSwitcher();
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains("Changes")));
        tapDrawerRow("Changes");
        animate();
        TextView switcher = s.main().findViewById(R.id.context_spinner);
        assertTrue(switcher.getText().toString(), switcher.getText().toString().contains("Changes"));
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains(s.main().getString(R.string.settings))));
    }

    @Test
    public void moreAppsListsAllApplicationsAndAPickSwitches() {
        openSwitcher();
        tapDrawerRow(s.main().getString(R.string.more_apps));
        assertTrue(String.valueOf(s.content()), s.content() instanceof MoreAppsList);
        assertTrue(s.screen(), AppScreens.has(s.content().getView(), "Change Management")
                || s.screen().contains("Change Management") || s.screen().contains("Changes"));
        View list = s.content().getView();
        assertTrue(s.screen(), AppScreens.tapIn(list, "Changes (Change Management)"));
        s.app.settleNetwork(10000);
        TextView switcher = s.main().findViewById(R.id.context_spinner);
        assertTrue(switcher.getText().toString(), switcher.getText().toString().contains("Change"));
    }

    @Test
    public void pickAnExistingDashboardListsItsWidgetsAndATapOpensTheReport() {
        pickMyDashboard();
        assertTrue(s.screen(), s.screen().contains("My Open Issues"));
        Object dashboard = s.content();
        s.tap("My Open Issues");
        assertFalse(s.screen(), dashboard == s.content());
    }

    /** From the welcome screen, picks "My Dashboard" in the bottom sheet of existing dashboards. */
    private void pickMyDashboard() {
        s.open(R.string.dashboard);
        s.main().findViewById(R.id.use_existing).performClick();
        s.app.settleNetwork(5000);
        View sheet = dialogView(s.main().getSupportFragmentManager());
        assertTrue(s.screen(), sheet != null && AppScreens.tapIn(sheet, "My Dashboard"));
        s.app.settleNetwork(10000);
    }

    @Test
    public void editModeHidesTheUncheckedWidget() throws Exception {
        pickMyDashboard();
        DashboardFragment dashboard = (DashboardFragment) s.content();
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        AppDriver.idle();
        assertTrue(dashboard.isEditMode());
        s.tap("Activity");
        int mark = s.mark();
        ListEditMode<?> edit = dashboard.getListEditMode();
        java.lang.reflect.Field modeField = ListEditMode.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        edit.onActionItemClicked((ActionMode) modeField.get(edit), new RoboMenuItem(R.id.done));
        s.app.settleNetwork(10000);
        String sent = String.join("\n", s.requestsSince(mark)).toLowerCase();
        assertTrue(sent, sent.contains("menuitem/update"));
        assertTrue(s.screen(), s.screen().contains("My Open Issues") && !s.screen().contains("\"Activity\""));
    }

    @Test
    public void createANewDashboardFromTheCandidateWidgets() {
        s.open(R.string.dashboard);
        s.main().findViewById(R.id.create_new).performClick();
        s.app.settleNetwork(10000);
        assertTrue(String.valueOf(s.content()), s.content() instanceof DashboardCreatorFragment);
        int mark = s.mark();
        s.content().onOptionsItemSelected(new RoboMenuItem(R.id.done));
        s.app.settleNetwork(10000);
        String sent = String.join("\n", s.requestsSince(mark)).toLowerCase();
        assertTrue(sent, sent.contains("view/create") && sent.contains("addtomenu"));
    }

    @Test
    public void serverPaletteColoursTheToolbarAndLogOutResetsIt() {
        int red = Color.parseColor("#ff0000"); // --palette-38 of the stand-in, the primary colour
        assertEquals(red, Cyanea.getInstance().getPrimary());
        View toolbar = s.main().findViewById(R.id.toolbar);
        assertEquals(red, ((ColorDrawable) toolbar.getBackground()).getColor());

        tapDrawerRow(s.main().getString(R.string.logout));
        assertEquals(ContextCompat.getColor(s.main(), R.color.cyanea_primary), Cyanea.getInstance().getPrimary());
    }

    @Test
    public void notificationsEntryShowsTheUnreadCount() {
        openDrawer();
        String entry = s.main().getString(R.string.notifications) + " (2)";
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains(entry)));
    }
}
