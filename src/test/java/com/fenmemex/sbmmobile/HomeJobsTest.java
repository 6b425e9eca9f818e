package com.fenmemex.sbmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.PrefsFragment;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.TextLicenseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** The drawer of the home screen after login (issues 4, 10): branding, settings and licences, feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private StandInServer server;
    private MainActivity main;

    @Before
    public void logIn() {
        server = StandInServer.start(0);
        AppDriver app = new AppDriver(server);
        app.startMain();
        app.followToLogin();
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        main = app.main.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Taps the drawer row that shows the given text. */
    private void tapDrawer(int textRes) {
        ListView list = main.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        String text = main.getString(textRes);
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            if (textsOf(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    private static List<String> textsOf(android.view.View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(textsOf(group.getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void drawerHeaderShowsTheServerBrandingAndTheUser() {
        assertEquals("Work Center (stand-in)", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.info_text)).getText().toString().contains("Alex Morgan"));
    }

    @Test
    public void settingsOpenFromTheDrawerAndShowTheLicences() {
        tapDrawer(R.string.settings);
        assertTrue(String.valueOf(content()), content() instanceof PrefsFragment);

        ((PrefsFragment) content()).findPreference("show_license_info").performClick();
        AppDriver.idle();
        assertTrue(String.valueOf(content()), content() instanceof TextLicenseFragment);
        assertTrue(textsOf(content().getView()).stream().anyMatch(t -> t.contains("License")));
    }

    @Test
    public void sendFeedbackOffersAMailWithDiagnostics() {
        tapDrawer(R.string.send_feedback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Feedback"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).trim().length() > 0);
    }
}
