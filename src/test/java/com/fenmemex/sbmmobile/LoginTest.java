/*
 * Drives the app from its launcher activity to the login screen and logs in against a server
 * started on a free port. It then checks what the login left behind: the stored token, user name
 * and server version in the default preferences, the home fragment in the content area, and a
 * branding request in the server's log. A new server is started before each test and stopped after
 * it, so each test reads only its own request log.
 */
package com.fenmemex.sbmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** Log in: the launcher activity opens the login screen; a user logs in against the stand-in and reaches home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandInServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system choose a free port; the test reads the address back through
        // url().
        server = StandInServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void logInFromTheLauncherReachesTheHomeScreen() {
        AppDriver app = new AppDriver(server);
        app.startMain();
        assertNotNull(app.followToLogin());

        // The assertion message names what a true result stands for: the login screen closing
        // within the 30000 ms allowed.
        assertTrue("the login screen closes", app.logIn(server.url(), "user1", "1", 30000));

        MainActivity main = app.main.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The token is read with an empty default, so a missing key and an empty stored value both
        // fail this check.
        assertFalse(prefs.getString("ssoToken", "").isEmpty());
        assertEquals("Alex Morgan", prefs.getString("username_full", null));
        assertEquals("11.8.0", prefs.getString("server_version", null));
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertNotNull("a home fragment is shown", home);
        // Only the classes are compared: the check is for the kind of screen shown, not for one
        // particular fragment instance.
        assertEquals(RunningApp.getNavigationHelper().getHomeFragment().getClass(), home.getClass());
        assertTrue("branding was loaded", server.requests().stream().anyMatch(r -> r.contains("brandingHeader")));
    }
}
