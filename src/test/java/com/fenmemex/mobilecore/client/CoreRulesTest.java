/*
 * Tests client rules that need no screen, each on a fresh NetInteract singleton for a fixed host.
 * It checks which server answers count as an expired SSO session and that a stored password
 * round-trips through encode and decode. It checks how UrlParser splits links into ones opened
 * inside the app and browser intents, and that RecentHosts persists hosts in preferences, drops
 * duplicates, filters and removes them.
 */
package com.fenmemex.mobilecore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.fenmemex.mobilecore.client.NetInteract.AuthType;
import com.fenmemex.mobilecore.recenthosts.RecentHosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Rules of the client: which answers mean an expired session, the stored password, links, recent hosts. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Before
    public void client() {
        // Clearing the singleton before each test gives every test a new client. The host set next
        // is the one links are compared against.
        NetInteract.setInstance(null);
        NetInteract.getInstance().setHost("https://sbm.example.com");
    }

    @Test
    public void authErrorsAreKnownAnswersToSsoRequestsOrAnExpiredToken() {
        String invalidUser = "{\"request\":{},\"errors\":{\"code\":\"com.serena.solfwk.srp.exception.InvalidUserException\"}}";
        String failed = "{\"error\":{\"type\":\"authentication\",\"msg\":\"Authentication failed\"}}";
        String token = "{\"status\":\"ERROR\",\"results\":\"Valid Security token required for this operation\"}";
        // The three known error answers count as auth errors only for SSO.
        assertTrue(NetInteract.isAuthError(invalidUser, AuthType.SSO, false));
        assertTrue(NetInteract.isAuthError(failed, AuthType.SSO, false));
        assertTrue(NetInteract.isAuthError(token, AuthType.SSO, false));
        // When the token has expired, the answer does not matter, even a null one.
        assertTrue("expired token, any answer", NetInteract.isAuthError(null, AuthType.SSO, true));

        assertFalse("not SSO", NetInteract.isAuthError(failed, AuthType.BASIC, true));
        // The token answer is matched as a whole, so a trailing space makes it an ordinary answer.
        assertFalse("the token answer must match whole", NetInteract.isAuthError(token + " ", AuthType.SSO, false));
        assertFalse(NetInteract.isAuthError("{\"result\":{}}", AuthType.SSO, false));
        assertFalse(NetInteract.isAuthError(null, AuthType.SSO, false));
    }

    @Test
    public void storedPasswordIsEncryptedAndComesBack() {
        NetInteract client = NetInteract.getInstance();
        // The encoded form must differ from the plain text and decode back to it, including
        // non-ASCII letters.
        String stored = client.encode("s3cret pässword");
        assertNotEquals("s3cret pässword", stored);
        assertEquals("s3cret pässword", client.decode(stored));
        assertEquals("", client.decode(""));
        // An empty string decodes to empty, and text that does not decode is returned unchanged.
        assertEquals("a value that is no cipher text stays", "not base64!", client.decode("not base64!"));
    }

    @Test
    public void linksOfTheServerOpenInTheAppOthersGoToTheBrowser() {
        // A link on the client's host opens inside the app, with the record and table ids taken
        // from the RecordId and TableId parameters.
        UrlParser item = UrlParser.process("https://sbm.example.com/tmtrack/tmtrack.dll?IssuePage&RecordId=7&Template=view&TableId=1000");
        assertTrue(item.canOpenInternaly());
        assertEquals(7, item.getFragment().getArguments().getInt("recordId"));
        assertEquals(1000, item.getFragment().getArguments().getInt("tableId"));

        UrlParser appScheme = UrlParser.process("sbmmobile://sbm.example.com/tmtrack/tmtrack.dll?IssuePage&I=8&T=1000&Template=view");
        assertTrue(appScheme.canOpenInternaly());
        assertEquals(8, appScheme.getFragment().getArguments().getInt("recordId"));

        // A non-numeric record id sends the link to the browser, but since the host is the
        // client's own, the SSO token goes along as a header.
        UrlParser badId = UrlParser.process("https://sbm.example.com/tmtrack/tmtrack.dll?IssuePage&RecordId=x&TableId=1000&Template=view");
        assertFalse(badId.canOpenInternaly());
        assertEquals("token for the browser on the same host", NetInteract.getInstance().getSsoToken(),
                badId.getIntent().getBundleExtra("com.android.browser.headers").getString("Alfssoauthntoken"));

        // A link to another host gets a VIEW intent with its scheme replaced by https and no token
        // header.
        UrlParser other = UrlParser.process("srcmobile://elsewhere.example.org/page?Template=view");
        assertFalse(other.canOpenInternaly());
        assertEquals(Intent.ACTION_VIEW, other.getIntent().getAction());
        assertEquals("https://elsewhere.example.org/page?Template=view", other.getIntent().getDataString());
        assertNull(other.getIntent().getBundleExtra("com.android.browser.headers"));

        // A scheme that is neither web nor app never opens inside the app.
        assertFalse("unknown scheme", UrlParser.process("ftp://files.example.org/a").canOpenInternaly());
    }

    @Test
    public void recentHostsAreKeptFilteredAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("hosts-test", Context.MODE_PRIVATE);
        RecentHosts hosts = new RecentHosts(prefs);
        hosts.add("https://Alpha.example.com");
        hosts.add("https://beta.example.com");
        // Adding a host a second time leaves a single entry, so two hosts are stored.
        hosts.add("https://beta.example.com");

        RecentHosts again = new RecentHosts(prefs);
        // A new instance on the same preferences reads the stored hosts, and an empty filter
        // returns all of them.
        assertEquals(2, again.filter("").size());
        // The filter matches without regard to case: alpha finds Alpha.
        assertEquals(Collections.singletonList("https://Alpha.example.com"), again.filter("alpha"));
        again.remove("https://beta.example.com");
        // A removal is written back, so a third instance sees only the remaining host.
        assertEquals(Collections.singletonList("https://Alpha.example.com"), new RecentHosts(prefs).filter(""));
    }
}
