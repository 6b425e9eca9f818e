package com.fenmemex.mobilecore.admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.homescreen.NavDrawerItem;
import com.fenmemex.sbmmobile.AppDriver;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Shared set-up of the admin screen tests: the stand-in server, the app started from MainActivity and logged in
 * as the administrator, and the few user actions these screens need (drawer entry, bottom tab, popup menu of a
 * chip, list row, date range picker), each done on the app's own views.
 */
public class AdminScreens extends ExternalResource {

    public StandInServer server;
    public AppDriver app;
    public MainActivity main;

    private final String usersFrom;
    private final String usersTo;

    public AdminScreens() {
        this(null, null);
    }

    /** Seeds the stand-in with users.json changed by one text replacement (e.g. an administrator no longer). */
    public AdminScreens(String usersFrom, String usersTo) {
        this.usersFrom = usersFrom;
        this.usersTo = usersTo;
    }

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(0, usersFrom == null ? null : seedWithUsersChanged());
        app = new AppDriver(server);
        app.startMain();
        app.followToLogin();
        if (!app.logIn(server.url(), "user1", "1", 30000)) throw new AssertionError("login failed");
        main = app.main.get();
    }

    @Override
    protected void after() {
        server.stop();
    }

    private java.io.File seedWithUsersChanged() throws java.io.IOException, java.net.URISyntaxException {
        java.nio.file.Path seed = java.nio.file.Paths.get(getClass().getClassLoader().getResource("server-data/users.json").toURI()).getParent();
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("server-data");
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(seed)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Files.copy(f, dir.resolve(f.getFileName()));
            }
        }
        java.nio.file.Path users = dir.resolve("users.json");
        String text = new String(java.nio.file.Files.readAllBytes(users), java.nio.charset.StandardCharsets.UTF_8);
        if (!text.contains(usersFrom)) throw new IllegalStateException("users.json has no " + usersFrom);
        java.nio.file.Files.write(users, text.replaceFirst(java.util.regex.Pattern.quote(usersFrom), usersTo).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return dir.toFile();
    }

    /** The requests the stand-in got whose path and query contain this text. */
    public List<String> requests(String containing) {
        List<String> out = new ArrayList<>();
        for (String r : server.requests()) if (r.contains(containing)) out.add(r);
        return out;
    }

    /** Taps the drawer entry with this title and waits for the screen's requests. */
    public Fragment openFromDrawer(int titleRes) {
        ListView list = main.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof NavDrawerItem && ((NavDrawerItem) item).getNameRes() == titleRes) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                settle();
                return content();
            }
        }
        throw new AssertionError("no drawer entry " + main.getString(titleRes));
    }

    public Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    public void settle() {
        app.settleNetwork(6000);
    }

    /** Waits until the condition holds (background work and the main looper run meanwhile). */
    public void until(BooleanSupplier condition) {
        AppDriver.settle(8000, condition);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out\n" + AppDriver.viewTree(main));
    }

    /** Taps a bottom navigation tab of a tabbed admin screen. */
    public void tab(Fragment screen, int itemId) {
        screen.requireView().findViewById(itemId).performClick();
        settle();
    }

    /** The page of a tabbed admin screen's pager at this position. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T page(Fragment screen, int position) {
        return (T) screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /** Taps the view, then picks the entry with this text in the popup menu the tap opened. */
    public void pickFromPopup(View anchor, String text) {
        anchor.performClick();
        AppDriver.idle();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) throw new AssertionError("no popup menu");
        ListView list = findFirst(popup.getContentView(), ListView.class);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = String.valueOf(list.getAdapter().getItem(i));
            seen.add(title);
            if (title.equals(text)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + text + " in " + seen);
    }

    /** The texts of a popup menu that a tap on the view opens (the menu is closed again). */
    public List<String> popupEntries(View anchor) {
        anchor.performClick();
        AppDriver.idle();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ListView list = findFirst(popup.getContentView(), ListView.class);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) seen.add(String.valueOf(list.getAdapter().getItem(i)));
        popup.dismiss();
        AppDriver.idle();
        return seen;
    }

    /** The dialog fragment of this type shown by the fragment manager, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return (T) f;
        return null;
    }

    public static <T> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends View> List<T> findAll(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) findAll(group.getChildAt(i), type, into);
        }
        return into;
    }

    public static TextView textView(View root, String text) {
        for (TextView t : findAll(root, TextView.class, new ArrayList<>())) if (text.contentEquals(t.getText())) return t;
        return null;
    }


    /** In an open date range picker, taps the two days (UTC midnights, as the picker's days are) and OK. */
    public void pickDateRange(DialogFragment picker, long firstDay, long lastDay) {
        View root = picker.getDialog().getWindow().getDecorView();
        tapDay(root, firstDay);
        tapDay(root, lastDay);
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        settle();
    }

    private void tapDay(View root, long day) {
        for (android.widget.GridView grid : findAll(root, android.widget.GridView.class, new ArrayList<>())) {
            if (grid.getId() != com.google.android.material.R.id.month_grid) continue;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (Long.valueOf(day).equals(grid.getAdapter().getItem(i))) {
                    grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getAdapter().getItemId(i));
                    AppDriver.idle();
                    return;
                }
            }
        }
        throw new AssertionError("day not shown in the picker: " + java.time.Instant.ofEpochMilli(day));
    }

    public static void advance(Duration d) {
        ShadowLooper.idleMainLooper(d.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
