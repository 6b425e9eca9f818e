/*
 * Drives the home screen's navigation drawer through Robolectric against a StandInServer that is
 * started on a free port before each test and stopped after it. Each test logs in as user1 through
 * AppDriver and keeps the resulting MainActivity. It then taps drawer rows by their visible text
 * and checks the fragment in the content_fragment container, the dialogs ShadowDialog recorded, or
 * the intents the activity started. The settings test also reads the default SharedPreferences to
 * confirm what each preference wrote, then follows a form link to see the app act on those values.
 */
package com.fenmemex.sbmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

/** The drawer of the home screen after login: branding, settings and licences, feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private StandInServer server;
    private AppDriver app;
    private MainActivity main;

    @Before
    public void logIn() {
        // Port 0 lets the system pick any free port, so runs never clash on a fixed one; the real
        // address is read back through server.url().
        server = StandInServer.start(0);
        // logInAs finishes the login and leaves the main screen's controller in app.main, which
        // the next line unwraps.
        app = new AppDriver(server).logInAs("user1", "1");
        main = app.main.get();
    }

    @After
    public void stopServer() {
        // Runs after every test, failed or not, so each test's server is released before the next
        // one starts its own.
        server.stop();
    }

    private Fragment content() {
        // Looked up afresh on each call, because drawer taps and preference clicks replace the
        // fragment; a reference kept from before a click would point at the old one.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Taps the drawer row that shows the given text. */
    private void tapDrawer(int textRes) {
        // Rows are found by their localized label from resources, not by position, so reordering
        // the drawer does not break the tests.
        AppDriver.tapDrawerRow(main, main.getString(textRes));
    }


    @Test
    public void drawerHeaderShowsTheServerBrandingAndTheUser() {
        assertEquals("Work Center (stand-in)", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
        // contains rather than equals, so the info line may hold more than the user's display
        // name.
        assertTrue(((TextView) main.findViewById(R.id.info_text)).getText().toString().contains("Alex Morgan"));
    }

    @Test
    public void settingsOpenFromTheDrawerAndShowTheLicences() {
        tapDrawer(R.string.settings);
        // String.valueOf of the fragment is the failure message, so a wrong fragment or null is
        // named in the report.
        assertTrue(String.valueOf(content()), content() instanceof PrefsFragment);

        ((PrefsFragment) content()).findPreference("show_license_info").performClick();
        // idle drains the main looper so the fragment transaction started by the click is
        // committed before content() reads the container.
        AppDriver.idle();
        assertTrue(String.valueOf(content()), content() instanceof TextLicenseFragment);
        // Gathers every text in the licence view and needs just one of them to contain "License".
        assertTrue(AppDriver.textsOf(content().getView()).stream().anyMatch(t -> t.contains("License")));
    }

    @Test
    public void sendFeedbackOffersAMailWithDiagnostics() {
        tapDrawer(R.string.send_feedback);
        // getNextStartedActivity pops the oldest recorded start, so the chooser must be the first
        // activity launched after the tap.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail itself travels wrapped inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Feedback"));
        // trim rejects a body of only whitespace, so the diagnostics must add real text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).trim().length() > 0);
    }

    /**
     * The settings the code reads elsewhere: the server shown, the preferred browser, the scanners (in a form's
     * menu), and web forms (refused in password mode; in browser mode a form link opens in the chosen browser).
     */
    @Test
    public void settingsChangeWhatTheAppDoesWhereItReadsThem() {
        // With two browsers installed, the preferred_browser preference has a real choice to offer
        // in its list.
        AppDriver.installBrowser(main, "com.android.chrome");
        AppDriver.installBrowser(main, "org.example.browser");
        android.content.SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(main);
        tapDrawer(R.string.settings);
        PrefsFragment prefs = (PrefsFragment) content();
        String connected = String.valueOf(prefs.findPreference("connected_to").getSummary());
        assertEquals(server.url() + " v" + sp.getString("server_version", "?"), connected);
        // The empty default here differs from the "?" above, so a version that was never stored
        // fails this check even if the summary matched.
        assertTrue(connected, sp.getString("server_version", "").length() > 0);

        prefs.findPreference("preferred_browser").performClick();
        AppDriver.idle();
        ListView browsers = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // The adapter's order is not fixed, so the index is picked by package: if item 1 is
        // org.example.browser then other is 1, otherwise 0.
        int other = "org.example.browser".equals(((android.content.pm.ResolveInfo) browsers.getAdapter().getItem(1)).activityInfo.packageName) ? 1 : 0;
        // getView builds the row for that position, so the click listener gets the same view,
        // position and id a real tap would pass.
        browsers.performItemClick(browsers.getAdapter().getView(other, null, browsers), other, other);
        AppDriver.idle();
        assertEquals("org.example.browser", sp.getString("preferred_browser", null));

        prefs.findPreference("use_bar_code_scanner").performClick();
        prefs.findPreference("use_text_scanner").performClick();
        AppDriver.idle();
        assertTrue(prefs.findPreference("text_scanner_languages").isVisible());
        // Enabling the text scanner with no recognition languages available brings up this warning
        // dialog.
        android.app.Dialog noLanguages = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ocr_no_languages_warning_message),
                String.valueOf(((TextView) noLanguages.findViewById(android.R.id.message)).getText()));
        // Dismissed so the next getLatestDialog returns the web forms question, not this warning.
        noLanguages.dismiss();

        prefs.findPreference("use_web_forms").performClick();
        AppDriver.idle();
        androidx.appcompat.app.AlertDialog askBrowser = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.login_via_browser_request),
                String.valueOf(((TextView) askBrowser.findViewById(android.R.id.message)).getText()));
        // The negative answer declines the browser login, so the app stays in password mode with
        // native forms.
        askBrowser.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue("password mode keeps native forms", PrefsFragment.useNativeForms(main));
        assertTrue("native form options on", prefs.findPreference("ask_before_cancel").isEnabled());

        String item = server.url() + "/tmtrack/tmtrack.dll?IssuePage&RecordId=1&Template=view&TableId=1000";
        app.openLink(item);
        assertTrue(String.valueOf(content()), content() instanceof com.fenmemex.mobilecore.form.StateFormFragment);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) content().requireView().findViewById(R.id.toolbar)).getMenu();
        assertTrue("bar code scanner in the form's menu", menu.findItem(R.id.add_codes).isVisible());
        assertTrue("text scanner in the form's menu", menu.findItem(R.id.add_text).isVisible());

        // 2 is the browser-mode value, per the comment above; commit writes synchronously so the
        // settings screen opened next reads it.
        sp.edit().putInt("login_option", 2).commit();
        tapDrawer(R.string.settings);
        // Reopening settings builds a new PrefsFragment, so the earlier reference is replaced
        // rather than reused.
        prefs = (PrefsFragment) content();
        prefs.findPreference("use_web_forms").performClick();
        AppDriver.idle();
        assertTrue(PrefsFragment.useWebForms(main));
        assertFalse("native form options off", prefs.findPreference("ask_before_cancel").isEnabled());
        // Clears earlier starts so the next intent read is the one this openLink causes.
        shadowOf(main).clearNextStartedActivities();
        app.openLink(item);
        assertFalse("the form is not opened in the app", content() instanceof com.fenmemex.mobilecore.form.StateFormFragment);
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertNotNull("a Custom Tab for the web form", tab);
        // The Custom Tab targets the browser chosen earlier in the preferred_browser list.
        assertEquals("org.example.browser", tab.getPackage());
        assertTrue(String.valueOf(tab.getData()), String.valueOf(tab.getData()).contains("RecordId=1"));
    }
}
