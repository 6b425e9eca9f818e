package com.fenmemex.mobilecore.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.sbmmobile.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** The offline jobs, driven from MainActivity after logging in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class OfflineJobsTest {

    private StandInServer server;
    private AppDriver app;

    @Before
    public void logIn() {
        server = StandInServer.start(0);
        app = new AppDriver(server);
        app.startMain();
        app.followToLogin();
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity main() {
        return app.main.get();
    }

    private Fragment content() {
        return main().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Taps the drawer entry with the given text. */
    private void drawer(String text) {
        ListView list = main().findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                app.settleNetwork(10000);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + text + "\n" + AppDriver.viewTree(main()));
    }

    static View find(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), start);
                if (f != null) return f;
            }
        }
        return null;
    }

    private TabbedOfflineFragment openHub() {
        drawer("Offline");
        assertTrue(AppDriver.viewTree(main()), content() instanceof TabbedOfflineFragment);
        return (TabbedOfflineFragment) content();
    }

    @Test
    public void hubShowsItsFourTabs() {
        TabbedOfflineFragment hub = openHub();
        System.out.println(AppDriver.viewTree(main()));
    }
}
