package com.fenmemex.sbmmobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.server.StandInServer;

/**
 * The start: runs the program the way a user starts it. It starts the stand-in work-item server,
 * launches MainActivity under Robolectric (Android's stand-in here), follows it to LoginActivity,
 * types the host (the stand-in's loopback URL), user and password, taps Login, and prints the
 * view tree of the screen reached; target/start/*.png shows it where native graphics load.
 * Not a test (surefire runs it only when asked):
 *
 *   mvn -o -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
 *       [-Dstart.user=user1] [-Dstart.password=1] [-Dstart.port=0] [-Dstart.link='{server}/tmtrack/...']
 *
 * start.link is opened after login, like a shared link ({server} = the stand-in's URL), e.g.
 * '{server}/tmtrack/tmtrack.dll?shell=swc&ReportPage&Template=reports%2Flist&ReportId=1'.
 * start.wait keeps the stand-in running that many seconds afterwards (for a look with curl).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "user1");
        String password = System.getProperty("start.password", "1");
        int port = Integer.getInteger("start.port", 0);
        String link = System.getProperty("start.link", "");
        File out = new File(System.getProperty("start.out", "target/start"));

        StandInServer server = StandInServer.start(port);
        try {
            System.out.println("Stand-in server: " + server.url());
            AppDriver app = new AppDriver(server);
            app.startMain();
            Activity login = app.followToLogin();
            show("Login screen", login, new File(out, "1-login.png"));

            boolean closed = app.logIn(server.url(), user, password, 30000);
            if (!closed) {
                System.out.println("Login did not finish: the login screen stays.");
                show("Login screen after Login", login, new File(out, "2-login-failed.png"));
                return;
            }
            show("Screen reached after login", app.main.get(), new File(out, "2-home.png"));

            if (!link.isEmpty()) {
                String resolved = link.replace("{server}", server.url());
                System.out.println("Opening link " + resolved);
                app.openLink(resolved);
                show("Screen reached by the link", app.main.get(), new File(out, "3-link.png"));
            }
            System.out.println("Requests the stand-in served:");
            for (String r : server.requests()) System.out.println("  " + r);
            int wait = Integer.getInteger("start.wait", 0);
            if (wait > 0) {
                System.out.println("Stand-in stays at " + server.url() + " for " + wait + " s");
                Thread.sleep(wait * 1000L);
            }
        } finally {
            server.stop();
        }
    }

    private static void show(String title, Activity activity, File png) {
        System.out.println("===== " + title + " =====");
        System.out.println(AppDriver.viewTree(activity));
        System.out.print(AppDriver.dialogAndToast());
        try {
            AppDriver.png(activity, png);
            System.out.println("PNG: " + png.getPath());
        } catch (Throwable e) {
            System.out.println("No PNG (" + e + ")");
        }
    }
}
