package com.fenmemex.sbmmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmemex.mobilecore.LoginActivity;
import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.NetInteract;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.server.StandInServer;

/**
 * Drives the app the way a user does, under Robolectric, against the stand-in server in the same
 * JVM: the launcher activity, the login screen it opens, typing and tapping, waiting for the
 * network work to finish, and reading back the screen reached. Used by the start launcher and by
 * the tests; not a test itself.
 */
public class AppDriver {

    public final StandInServer server;
    public ActivityController<MainActivity> main;
    public ActivityController<LoginActivity> login;
    private ShadowActivity.IntentForResult loginRequest;

    public AppDriver(StandInServer server) {
        this.server = server;
        // a fresh client per run: the client is a process-wide singleton that keeps the host and token
        NetInteract.setInstance(null);
    }

    /** Starts the launcher activity; with no saved session it asks for LoginActivity. */
    public MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        settle(2000, () -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        return main.get();
    }

    private static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /** Opens the LoginActivity that MainActivity asked for (startActivityForResult), as its caller. */
    public LoginActivity followToLogin() {
        loginRequest = shadowOf(main.get()).getNextStartedActivityForResult();
        if (loginRequest == null) throw new IllegalStateException("MainActivity did not ask for the login screen");
        login = Robolectric.buildActivity(LoginActivity.class, loginRequest.intent);
        shadowOf(login.get()).setCallingActivity(new ComponentName(main.get(), MainActivity.class));
        login.setup();
        idle();
        return login.get();
    }

    /** Types host, user and password and taps Login; waits until the login screen closes or gives up. */
    public boolean logIn(String host, String user, String password, long timeoutMs) {
        LoginActivity activity = login.get();
        ((TextView) activity.findViewById(R.id.host)).setText(host);
        ((TextView) activity.findViewById(R.id.username)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        settle(timeoutMs, activity::isFinishing);
        if (!activity.isFinishing()) return false;
        // hand the login result back to MainActivity, as the system does for startActivityForResult
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(main.get()).receiveResult(loginRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
        settleNetwork(15000);
        return true;
    }

    /** Starts MainActivity, follows it to the login screen and logs in; fails when the login does not finish. */
    public AppDriver logInAs(String user, String password) {
        startMain();
        followToLogin();
        if (!logIn(server.url(), user, password, 30000)) throw new AssertionError("login of " + user + " did not finish");
        return this;
    }

    /** Taps the row of MainActivity's drawer that shows the given text. */
    public static void tapDrawerRow(MainActivity main, String text) {
        android.widget.ListView list = main.findViewById(R.id.drawer_list);
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (textsOf(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** The texts of a view and the views under it. */
    public static java.util.List<String> textsOf(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(textsOf(group.getChildAt(i)));
        }
        return texts;
    }

    /** The error a text field shows, on itself or on the TextInputLayout around it. */
    public static String errorOf(TextView field) {
        if (field.getError() != null) return field.getError().toString();
        for (android.view.ViewParent p = field.getParent(); p != null; p = p.getParent()) {
            if (p instanceof com.google.android.material.textfield.TextInputLayout) {
                CharSequence e = ((com.google.android.material.textfield.TextInputLayout) p).getError();
                return e == null ? null : e.toString();
            }
        }
        return null;
    }

    /** The first view at or under v (depth first, shown or not) that matches. */
    public static View first(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first view of the given type at or under v, shown or not. */
    public static <T extends View> T find(View v, Class<T> type) {
        return type.cast(first(v, type::isInstance));
    }

    /** The first text view at or under v whose text is the given one. */
    public static View find(View v, String text) {
        return find(v, text, TextView.class);
    }

    /** The first view of the given type (a TextView) at or under v whose text is the given one. */
    public static View find(View v, String text, Class<?> type) {
        return first(v, f -> type.isInstance(f) && text.equals(String.valueOf(((TextView) f).getText())));
    }

    /** The first text view at or under v whose text starts with the given one. */
    public static View findStartingWith(View v, String start) {
        return first(v, f -> f instanceof TextView && ((TextView) f).getText().toString().startsWith(start));
    }

    /** The first text view at or under v whose text holds the given one. */
    public static View findContaining(View v, String part) {
        return first(v, f -> f instanceof TextView && String.valueOf(((TextView) f).getText()).contains(part));
    }

    /** Opens a link (sbmmobile://..., or a server URL) in MainActivity, the way a shared link arrives. */
    public void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        main.newIntent(intent);
        settleNetwork(15000);
    }

    /** Runs the main looper until the condition holds or the time is up (background work runs meanwhile). */
    public static void settle(long timeoutMs, BooleanSupplier until) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (until.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper until the server has seen no request for a while (or the time is up). */
    public void settleNetwork(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            idle();
            int now = server.requests().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible views of an activity as indented text: type, id and text. */
    public static String viewTree(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) sb.append(" \"").append(activity.getTitle()).append('"');
        sb.append('\n');
        appendTree(sb, activity.getWindow().getDecorView(), 1);
        return sb.toString();
    }

    /** The open dialog (view tree) and the latest toast, if any. */
    public static String dialogAndToast() {
        StringBuilder sb = new StringBuilder();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("Dialog\n");
            appendTree(sb, dialog.getWindow().getDecorView(), 1);
        }
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("Toast \"").append(toast).append("\"\n");
        return sb.toString();
    }

    private static void appendTree(StringBuilder sb, View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            CharSequence hint = ((TextView) view).getHint();
            if ((text == null || text.length() == 0) && hint != null) sb.append(" (hint \"").append(hint).append("\")");
        } else if (view.getContentDescription() != null) {
            sb.append(" [").append(view.getContentDescription()).append(']');
        }
        sb.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) appendTree(sb, group.getChildAt(i), depth + 1);
        }
    }

    /** Draws the activity's window into a PNG file (real pixels only with native graphics). */
    public static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Installs a browser that offers Custom Tabs (a VIEW activity for http/https and the tabs service). */
    public static void installBrowser(android.content.Context context, String pkg) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Browse");
        ComponentName service = new ComponentName(pkg, pkg + ".Tabs");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(activity);
        android.content.IntentFilter view = new android.content.IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new android.content.IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }
}
