package com.fenmemex.sbmmobile.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenmemex.mobilecore.R;
import com.fenmemex.sbmmobile.AppDriver;
import com.fenmemex.sbmmobile.MoreAppsList;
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

    private void openSwitcher() {
        s.main().findViewById(R.id.context_spinner).performClick();
        AppDriver.idle();
    }

    @Test
    public void appSwitcherRebuildsTheMenuForThePickedApp() {
        openSwitcher();
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains("Changes")));
        tapDrawerRow("Changes");
        TextView switcher = s.main().findViewById(R.id.context_spinner);
        assertTrue(switcher.getText().toString(), switcher.getText().toString().contains("Changes"));
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains(s.main().getString(R.string.settings))));
    }

    @Test
    public void moreAppsListsAllApplications() {
        openSwitcher();
        tapDrawerRow(s.main().getString(R.string.more_apps));
        assertTrue(String.valueOf(s.content()), s.content() instanceof MoreAppsList);
        assertTrue(s.screen(), AppScreens.has(s.content().getView(), "Change Management")
                || s.screen().contains("Change Management") || s.screen().contains("Changes"));
    }

    @Test
    public void dashboardListsItsWidgetsAndATapOpensTheReport() {
        s.open(R.string.dashboard);
        assertTrue(s.screen(), s.screen().contains("My Open Issues"));
        Object dashboard = s.content();
        s.tap("My Open Issues");
        assertFalse(s.screen(), dashboard == s.content());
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
        String entry = s.main().getString(R.string.notifications) + " (2)";
        assertTrue(drawerRows().toString(), drawerRows().stream().anyMatch(r -> r.contains(entry)));
    }
}
