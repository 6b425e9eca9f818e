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
        main = new AppDriver(server).logInAs("user1", "1").main.get();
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
        AppDriver.tapDrawerRow(main, main.getString(textRes));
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
        assertTrue(AppDriver.textsOf(content().getView()).stream().anyMatch(t -> t.contains("License")));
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
