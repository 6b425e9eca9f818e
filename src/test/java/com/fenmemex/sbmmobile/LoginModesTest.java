/*
 * Covers the remaining login paths and the log-out warning with Robolectric and a StandInServer,
 * starting MainActivity through AppDriver before each test. Tests pick a mode by writing
 * login_option into the default SharedPreferences before LoginActivity is built, then fill the
 * host, user and password fields and press the login button. Fingerprint tests prepare
 * Robolectric's package-manager, fingerprint and keyguard shadows plus StandInAndroidKeyStore,
 * which teardown uninstalls before stopping the server. Checks read NetInteract's login state,
 * ShadowDialog's latest dialog, started intents and the server's recorded requests, and use
 * reflection where no getter is called.
 */
package com.fenmemex.sbmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import com.fenmemex.mobilecore.LoginActivity;
import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintHelper;
import com.fenmemex.mobilecore.form.StateFormFragment;
import com.fenmemex.mobilecore.offline.DelayedSubmitReceiver;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import standin.server.StandInServer;

/** The other login modes and the log-out warning, from the login screen and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LoginModesTest {

    private StandInServer server;
    private AppDriver app;
    private Application context;

    @Before
    public void start() {
        server = StandInServer.start(0);
        context = RuntimeEnvironment.getApplication();
        app = new AppDriver(server);
        app.startMain();
    }

    @After
    public void stopServer() {
        // Uninstalled after every test, including those that never installed it, so no test
        // inherits another's key store.
        StandInAndroidKeyStore.uninstall();
        server.stop();
    }

    private String hostWithoutScheme() {
        return server.url().replaceFirst("^https?://", "");
    }

    @Test
    public void logOutWithQueuedFormsWarnsThenDiscardsThem() {
        app.followToLogin();
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        // Saving a form for delayed submit makes the queue non-empty, which the log-out tap below
        // must answer with a warning.
        PendingForm queued = new PendingForm("Queued item", "", "{\"a\":1}", "{}", null);
        DelayedSubmitReceiver.saveFormForDelayedSubmit(queued, false, null, null);
        assertTrue(DelayedSubmitReceiver.isPending());

        MainActivity main = app.main.get();
        AppDriver.tapDrawerRow(main, main.getString(R.string.logout));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a warning, not an immediate log out", dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(main.getString(R.string.log_out_warning),
                String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        // Still logged in while the warning waits, proving the tap alone did not log out.
        assertTrue(NetInteract.getInstance().isLogedIn());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertFalse(NetInteract.getInstance().isLogedIn());
        // Dropping the cached helper makes isPending below go through a new instance rather than a
        // held one.
        CupboardDBHelper.clearInstance();
        assertFalse("the queue is discarded", DelayedSubmitReceiver.isPending());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }



    /** A fingerprint sensor with an enrolled finger behind a secure lock screen, and the stand-in key store. */
    private ShadowFingerprintManager fingerprintReady() {
        // Sets each condition for fingerprint login: the system feature, detected hardware, one
        // enrolled finger and a secure lock screen.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        StandInAndroidKeyStore.install();
        return sensor;
    }

    /**
     * A password login saves the password encrypted for the finger; after logging out the login screen
     * listens for the finger, and a recognised finger decrypts the password and logs in to the home screen.
     */
    @Test
    public void passwordSavedOnLoginThenFingerLogsInAgainAfterLogOut() {
        ShadowFingerprintManager sensor = fingerprintReady();
        app.followToLogin();
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(FingerprintHelper.FINGER_PASS_KEY, "");
        // The stored value must be non-empty and differ from the plain password "1", so it was not
        // saved as typed.
        assertFalse("saved encrypted", saved.isEmpty() || saved.equals("1"));

        MainActivity main = app.main.get();
        AppDriver.tapDrawerRow(main, main.getString(R.string.logout));
        // Lets the log-out requests finish before the login state is checked.
        app.settleNetwork(15000);
        assertFalse(NetInteract.getInstance().isLogedIn());
        Intent again = shadowOf(main).getNextStartedActivity();
        // Skips any other started activities until one targets LoginActivity; null means none was
        // started.
        while (again != null && !LoginActivity.class.getName().equals(again.getComponent().getClassName())) {
            again = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the login screen after logging out", again);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
        AppDriver.idle();
        // The password field starts empty, so any password seen later came from the finger.
        assertEquals("", String.valueOf(((TextView) login.findViewById(R.id.password)).getText()));
        // Counts requests so far; the check below skips these and looks only at requests the
        // finger caused.
        int before = server.requests().size();

        sensor.authenticationSucceeds();
        AppDriver.settle(30000, login::isFinishing);
        assertTrue("the finger logs in", login.isFinishing());
        assertTrue(NetInteract.getInstance().isLogedIn());
        assertEquals("the decrypted password", "1", String.valueOf(((TextView) login.findViewById(R.id.password)).getText()));
        // A getssotoken request after the finger shows a real login round trip with the decrypted
        // password.
        assertTrue(server.requests().stream().skip(before).anyMatch(r -> r.contains("getssotoken")));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity next = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        app.settleNetwork(15000);
        Fragment shown = next.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertNotNull("the home screen", shown);
        // The shown fragment must be of the same class as the navigation helper's home fragment.
        assertEquals(RunningApp.getNavigationHelper().getHomeFragment().getClass(), shown.getClass());
    }

    /** A finger that is not recognised shows the error under the icon (then the hint again) and does not log in. */
    @Test
    public void unrecognisedFingerShowsTheErrorAndStaysOnTheLoginScreen() {
        ShadowFingerprintManager sensor = fingerprintReady();
        // Turning on finger use and presetting a saved value makes the login screen listen without
        // a prior password login; the value is never decrypted because the finger fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(FingerprintHelper.USE_FINGER_KEY, true)
                .putString(FingerprintHelper.FINGER_PASS_KEY, "c2VjcmV0").commit();
        LoginActivity login = app.followToLogin();
        int before = server.requests().size();

        sensor.authenticationFails();
        TextView message = login.findViewById(R.id.fingerprint_msg);
        // Read before idling, so the error shows; idling then runs the queued shake and the hint
        // reset.
        assertEquals(login.getString(R.string.fingerprint_error), String.valueOf(message.getText()));
        AppDriver.idle();
        assertEquals("the hint again after the shake", login.getString(R.string.fingerprint_hint), String.valueOf(message.getText()));
        assertFalse(login.isFinishing());
        assertFalse(NetInteract.getInstance().isLogedIn());
        // An unchanged count proves no login request was sent.
        assertEquals(before, server.requests().size());
    }

    /** Two Custom Tabs browsers: the login asks which one, then opens the server's login page in it. */
    @Test
    public void browserLoginAsksForTheBrowserThenOpensTheLoginPageInACustomTab() {
        installBrowser("com.android.chrome");
        installBrowser("org.example.browser");
        // Registers a Binder for this browser's Tabs component so bindService to it connects under
        // Robolectric.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName("org.example.browser", "org.example.browser.Tabs"), new Binder());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("login_option", 2).commit();
        LoginActivity login = app.followToLogin();
        ((TextView) login.findViewById(R.id.host)).setText(server.url());
        login.findViewById(R.id.login_button).performClick();
        AppDriver.idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertNotNull("the preferred browser is asked for", chooser);
        ListView browsers = ((android.app.AlertDialog) chooser).getListView();
        // Exactly two rows, one per installed browser.
        assertEquals(2, browsers.getAdapter().getCount());
        // The row order is not fixed, so the index comes from the package: 1 if item 1 is
        // org.example.browser, else 0.
        int other = "org.example.browser".equals(((android.content.pm.ResolveInfo) browsers.getAdapter().getItem(1)).activityInfo.packageName) ? 1 : 0;
        browsers.performItemClick(browsers.getAdapter().getView(other, null, browsers), other, other);
        // peek leaves the intent queued so it can be popped and checked below.
        AppDriver.settle(2000, () -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals("org.example.browser", PreferenceManager.getDefaultSharedPreferences(context).getString("preferred_browser", null));
        Intent tab = shadowOf(login).getNextStartedActivity();
        assertNotNull("a Custom Tab is started", tab);
        // This extra is the one the Custom Tabs support library puts on its launch intents.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(server.url() + "/tmtrack/tmtrack.dll?shell=swc&StdPage&schema=sbmmobile&template=mobilelogin",
                String.valueOf(tab.getData()));
    }

    private void installBrowser(String pkg) {
        AppDriver.installBrowser(context, pkg);
    }

    /**
     * Certificate mode: the KeyChain chooser is asked for a client key; the alias it answers starts
     * the certificate login. This stand-in speaks plain HTTP, so the TLS request fails there.
     */
    @Test
    public void certificateLoginAsksKeyChainAndLogsInWithTheAlias() throws Exception {
        // 1 is the certificate mode this test covers.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("login_option", 1).commit();
        LoginActivity login = app.followToLogin();

        ((TextView) login.findViewById(R.id.host)).setText(server.url());
        login.findViewById(R.id.login_button).performClick();
        AppDriver.idle();
        assertNull("plain http is refused in certificate mode", keyChainRequest(login));
        // The host field carries the server_not_https error instead.
        assertEquals(login.getString(R.string.server_not_https), AppDriver.errorOf((TextView) login.findViewById(R.id.host)));

        ((TextView) login.findViewById(R.id.host)).setText(hostWithoutScheme());
        login.findViewById(R.id.login_button).performClick();
        AppDriver.idle();
        Intent chooser = keyChainRequest(login);
        assertNotNull("KeyChain is asked for a client key", chooser);
        IBinder response = chooser.getExtras().getBinder("response");
        // The response binder's private alias(String) is the callback a key choice calls; invoking
        // it by reflection answers as if client-key were picked.
        Method alias = response.getClass().getDeclaredMethod("alias", String.class);
        alias.setAccessible(true);
        alias.invoke(response, "client-key");
        // First waits for the host field to be disabled while the login runs, then for it to be
        // enabled again when it ends, each for up to 15000 ms.
        AppDriver.settle(15000, () -> !login.findViewById(R.id.host).isEnabled());
        AppDriver.settle(15000, () -> login.findViewById(R.id.host).isEnabled());

        // Read through reflection: the chosen alias is kept in NetInteract's private field.
        Field chosen = NetInteract.class.getDeclaredField("alias");
        chosen.setAccessible(true);
        assertEquals("client-key", chosen.get(NetInteract.getInstance()));
        assertEquals("https://" + hostWithoutScheme(), NetInteract.getInstance().getHost());
        assertFalse(NetInteract.getInstance().isLogedIn());
        assertFalse(login.isFinishing());
    }

    private static Intent keyChainRequest(LoginActivity login) {
        // Drains started intents in order and returns the first with the KeyChain chooser action;
        // intents before it are dropped, and null means none.
        for (Intent i = shadowOf(login).getNextStartedActivity(); i != null; i = shadowOf(login).getNextStartedActivity()) {
            if ("com.android.keychain.CHOOSER".equals(i.getAction())) return i;
        }
        return null;
    }

    /**
     * An HTTPS server with a self-signed certificate: the login stops at the unknown-certificate
     * question; accepting it saves the certificate and the login goes on over TLS to the home screen.
     */
    @Test
    public void unknownServerCertificateAcceptedInTheDialogLetsTheLoginGoOn() {
        // A second, HTTPS server on a free port; the finally block stops it even when an assertion
        // fails.
        StandInServer tls = StandInServer.startHttps(0);
        try {
            LoginActivity login = app.followToLogin();
            ((TextView) login.findViewById(R.id.host)).setText(tls.url());
            ((TextView) login.findViewById(R.id.username)).setText("user1");
            ((TextView) login.findViewById(R.id.password)).setText("1");
            login.findViewById(R.id.login_button).performClick();
            // Polls for up to 20000 ms until a dialog is showing, since the certificate question
            // arrives after the network attempt.
            AppDriver.settle(20000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("the unknown certificate is asked about", question);
            assertEquals(login.getString(R.string.continue_anyway),
                    String.valueOf(((TextView) question.findViewById(android.R.id.message)).getText()));
            assertFalse(login.isFinishing());
            assertFalse(NetInteract.getInstance().isLogedIn());

            // The positive button accepts the certificate and lets the login go on.
            question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.settle(20000, login::isFinishing);
            assertTrue("logged in over TLS after the certificate was accepted", login.isFinishing());
            assertTrue(NetInteract.getInstance().isLogedIn());
            assertTrue(tls.requests().stream().anyMatch(r -> r.contains("getssotoken")));
            // The accepted certificate is kept in trusted.jks in the app's files directory.
            assertTrue("kept for the next start", new java.io.File(context.getFilesDir(), "trusted.jks").exists());
        } finally {
            tls.stop();
        }
    }

    @Test
    public void srcmobileLinkAfterLoginOpensTheItem() {
        app.followToLogin();
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        // The srcmobile scheme takes the host without its scheme, followed by the same item path
        // used in the other tests.
        app.openLink("srcmobile://" + hostWithoutScheme() + "/tmtrack/tmtrack.dll?IssuePage&RecordId=1&Template=view&TableId=1000");
        Fragment shown = app.main.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(String.valueOf(shown), shown instanceof StateFormFragment);
    }
}
