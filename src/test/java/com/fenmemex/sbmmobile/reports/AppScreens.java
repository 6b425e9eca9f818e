/*
 * Gives report tests a logged-in app and small steps for moving through it. The constructor starts
 * a server on a free port and logs in as user1, and every step then works on the main activity
 * reached through the driver. Opening a drawer entry, tapping a row and going back each wait
 * afterwards for the network to settle, so the next read of the screen or of the request log sees
 * their result. mark and requestsSince let a test pick out the requests made by one step.
 */
package com.fenmemex.sbmmobile.reports;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.homescreen.NavDrawerItem;
import com.fenmemex.sbmmobile.AppDriver;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Test steps on top of AppDriver: log in, open a drawer entry, tap a row by its text, read the screen. */
class AppScreens {
    final StandInServer server;
    final AppDriver app;

    AppScreens() {
        server = StandInServer.start(0);
        // Logging in inside the constructor means every instance begins at the screen reached
        // after login.
        app = new AppDriver(server).logInAs("user1", "1");
    }

    MainActivity main() {
        return app.main.get();
    }

    Fragment content() {
        return main().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    String screen() {
        return AppDriver.viewTree(main());
    }

    int mark() {
        return server.requests().size();
    }

    List<String> requestsSince(int mark) {
        // A copy of the entries from mark on: with mark 12 and 15 requests logged, it holds
        // entries 12 to 14, three requests.
        return new ArrayList<>(server.requests().subList(mark, server.requests().size()));
    }

    void open(int nameRes) {
        ListView list = main().findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Entries are matched by their string resource id rather than by shown text; the click
            // passes no view and uses the position as the id.
            if (o instanceof NavDrawerItem && ((NavDrawerItem) o).getNameRes() == nameRes) {
                list.performItemClick(null, i, i);
                app.settleNetwork(15000);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + main().getString(nameRes));
    }

    /** Taps the first shown list or recycler row under the content fragment whose text is text. */
    void tap(String text) {
        // The error carries the view tree, so a failed test shows what was on screen.
        if (!tapIn(main().findViewById(R.id.content_fragment), text)) throw new AssertionError("no row " + text + "\n" + screen());
        app.settleNetwork(15000);
    }

    void back() {
        main().getOnBackPressedDispatcher().onBackPressed();
        app.settleNetwork(5000);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        // Depth first, parent before children, returning the first view of the type that is shown;
        // null when there is none.
        if (type.isInstance(v) && v.isShown()) return (T) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean tapIn(View v, String text) {
        // Only child views currently attached are searched, so a row scrolled out of view is not
        // found; getPositionForView turns the child index into the adapter position the click
        // needs.
        if (v instanceof AbsListView && v.isShown()) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (has(list.getChildAt(i), text)) {
                    int pos = list.getPositionForView(list.getChildAt(i));
                    list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                    return true;
                }
            }
        }
        if (v instanceof RecyclerView && v.isShown()) {
            RecyclerView rv = (RecyclerView) v;
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (has(rv.getChildAt(i), text)) {
                    // A RecyclerView has no item-click call, so the row view itself is clicked.
                    rv.getChildAt(i).performClick();
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (tapIn(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    static boolean has(View v, String text) {
        // The whole text must match exactly, with no trimming or case folding, and only shown text
        // views count.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (has(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
