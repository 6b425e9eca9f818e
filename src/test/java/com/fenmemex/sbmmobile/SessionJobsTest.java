/*
 * Checks what happens around a session once the app stands at its login screen. A refused or
 * incomplete login keeps that screen, a successful one records its host among the recent hosts, an
 * expired session is renewed without the user, the drawer's log-out entry leads back to login, and
 * links to the server open the matching screen. Each test gets a new server and a new driver that
 * has already followed the launcher to login, and counts of token requests in the server's log
 * show what was sent.
 */
package com.fenmemex.sbmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.LoginActivity;
import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.form.StateFormFragment;
import com.fenmemex.mobilecore.recenthosts.RecentHosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The session jobs after start: refused logins, recent hosts, expiry, log out, links. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private StandInServer server;
    private AppDriver app;

    @Before
    public void start() {
        server = StandInServer.start(0);
        app = new AppDriver(server);
        app.startMain();
        app.followToLogin();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private long tokenRequests() {
        // Counts the logged requests whose text contains getssotoken; the tests use the count to
        // tell whether a login reached the server and how often.
        return server.requests().stream().filter(r -> r.contains("getssotoken")).count();
    }

    @Test
    public void wrongPasswordAndEmptyFieldKeepTheLoginScreen() {
        LoginActivity login = app.login.get();
        // A wait of only 500 ms suffices here because an empty password is refused before any
        // request is sent, as the next two assertions check.
        assertFalse("empty password", app.logIn(server.url(), "user1", "", 500));
        TextView password = login.findViewById(R.id.password);
        assertEquals(login.getString(R.string.empty_password), AppDriver.errorOf(password));
        assertEquals("nothing is sent for an empty field", 0, tokenRequests());

        assertFalse("wrong password", app.logIn(server.url(), "user1", "wrong", 15000));
        // The wrong password must reach the server, so this refusal comes from the server's answer
        // and not from a check in the form.
        assertTrue(tokenRequests() > 0);
        assertFalse(NetInteract.getInstance().isLogedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void expiredSessionLogsInAgainAndRetries() {
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        // An empty filter is expected to match every remembered host, so this checks that the host
        // used for the login was stored.
        assertTrue("the host is offered again", new RecentHosts().filter("").contains(NetInteract.getInstance().getHost()));
        long before = tokenRequests();

        server.expireSessions();
        String answer = NetInteract.getInstance().requestText(
                server.url() + "/tmtrack/tmtrack.dll?JSONPage&command=getcurrentuserinfo", null, (String) null,
                NetInteract.AuthType.SSO);

        assertNotNull(answer);
        assertTrue(answer, answer.contains("currentUserInfo"));
        // The login itself made `before` token requests, and one silent re-login repeats the same
        // ones, so the total doubles: with 2 at login (challenge and credentials), 4 are expected
        // here.
        assertEquals("one silent re-login (challenge and credentials, as at login)", 2 * before, tokenRequests());
    }

    @Test
    public void logOutFromTheDrawerOpensTheLoginScreen() {
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        MainActivity main = app.main.get();
        ListView list = main.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        int logout = -1;
        // The loop stops at the first row whose texts include the log-out string; logout stays -1
        // when no row has it.
        for (int i = 0; i < adapter.getCount() && logout < 0; i++) {
            // Rows are built through the adapter rather than read from the list, so an entry that
            // is not laid out on screen is still found.
            android.view.View row = adapter.getView(i, null, list);
            if (AppDriver.textsOf(row).contains(main.getString(R.string.logout))) logout = i;
        }
        assertTrue("the drawer has a log-out entry", logout >= 0);

        list.performItemClick(adapter.getView(logout, null, list), logout, adapter.getItemId(logout));
        AppDriver.idle();

        assertFalse(NetInteract.getInstance().isLogedIn());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The extra is read with false as its default, so the check fails both when the extra is
        // absent and when it is false.
        assertTrue(next.getBooleanExtra("logout", false));
    }


    @Test
    public void serverLinkAfterLoginOpensTheItem() {
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&RecordId=1&Template=view&TableId=1000");
        Fragment shown = app.main.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(String.valueOf(shown), shown instanceof StateFormFragment);
        // A null result means the main activity started no activity for a result after the link,
        // which the test takes to mean that no login was asked for.
        assertNull("no login asked again", shadowOf(app.main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void backFromAReportLinkOpenedOverTheHomeScreenReturnsToIt() {
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        MainActivity main = app.main.get();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?ReportPage&template=reports/jsonlist&ReportId=1");
        // The report must first replace the home fragment, otherwise the Back check below would
        // pass without having tested anything.
        assertNotSame(home, main.getSupportFragmentManager().findFragmentById(R.id.content_fragment));
        main.onBackPressed();
        AppDriver.idle();
        assertFalse("Back does not leave the app", main.isFinishing());
        // assertSame requires the very same home fragment object, not merely a new fragment of the
        // same class.
        assertSame(home, main.getSupportFragmentManager().findFragmentById(R.id.content_fragment));
    }

    @Test
    public void dashboardLinkWithNonNumericIdKeepsTheHomeScreen() {
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
        // The id abc is not a number; the app must neither close nor lose its content, and the
        // home screen stays in place.
        app.openLink(server.url() + "/dashboard?id=abc");
        MainActivity main = app.main.get();
        assertFalse(main.isFinishing());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertNotNull(shown);
        assertEquals(RunningApp.getNavigationHelper().getHomeFragment().getClass(), shown.getClass());
    }
}
