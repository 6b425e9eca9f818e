package com.fenmemex.sbmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.fenmemex.mobilecore.LoginActivity;
import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.form.StateFormFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.server.StandInServer;

/** Logging in on the way to a link, and the browser login's loginsuccess callback. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LinkLoginTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void linkWhileLoggedOutAsksForLoginOnItsServerThenOpens() {
        AppDriver app = new AppDriver(server);
        String link = server.url() + "/tmtrack/tmtrack.dll?IssuePage&RecordId=1&Template=view&TableId=1000";
        // The ACTION_VIEW intent plays a tapped link; setup takes the activity through create,
        // start and resume.
        app.main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Polls for up to 2000 ms until a start-for-result is recorded; peek leaves it queued for
        // the next line and for followToLogin.
        AppDriver.settle(2000, () -> shadowOf(app.main.get()).peekNextStartedActivityForResult() != null);
        Intent loginIntent = shadowOf(app.main.get()).peekNextStartedActivityForResult().intent;
        assertEquals("the login screen is filled with the link's server", server.url(), loginIntent.getStringExtra("host"));

        app.followToLogin();
        // logIn returns true only if the login completes within 30000 ms, so a timeout fails here,
        // not at the fragment check.
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        Fragment shown = app.main.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(String.valueOf(shown), shown instanceof StateFormFragment);
    }

    @Test
    public void browserLoginCallbackLogsIn() throws Exception {
        String token = tokenFromTheServer();
        // Clearing the singleton makes getInstance build a new one, so no session from an earlier
        // test counts; prepareLogin then gets only the host, with empty user and password.
        NetInteract.setInstance(null);
        NetInteract.getInstance().prepareLogin("", "", server.url());
        // Uri.encode escapes the token so characters such as + or / survive query parsing; the
        // display name is escaped by hand as %20.
        Uri callback = Uri.parse("sbmmobile://loginsuccess?token=" + Uri.encode(token) + "&name=Alex%20Morgan&login=user1&version=11.8.0");

        ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup();
        // settle returns once the activity is finishing or after 15000 ms, and the assertion below
        // tells which happened.
        AppDriver.settle(15000, () -> login.get().isFinishing());

        assertTrue("the login screen closes", login.get().isFinishing());
        assertTrue(NetInteract.getInstance().isLogedIn());
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(login.get()).getString("ssoToken", null));
        assertTrue("browser login is remembered", LoginActivity.isBrowserMode(login.get()));
        // the login screen restarts itself without history; logged in now, it opens the main screen
        Intent restart = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent is replayed through a new controller, as the system would launch it.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        AppDriver.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The token the server's login page hands the browser (here asked for directly with the user's credentials). */
    private String tokenFromTheServer() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/tmtrack/tmtrack.dll?JSONPage&command=getssotoken&userinfo=1").openConnection();
        // Basic authentication sends user:password Base64-encoded in the Authorization header.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("user1:1".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body and takes result.token; if either key is absent, JSONObject
            // throws JSONException and the test fails.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result").getString("token");
        }
    }
}
