package com.fenmemex.mobilecore.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.sbmmobile.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

/** Attachments, notes and capture, driven from an open form after logging in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    private StandInServer server;
    private AppDriver app;

    @Before
    public void logIn() {
        server = StandInServer.start(0);
        app = new AppDriver(server);
        app.startMain();
        app.followToLogin();
        assertTrue(app.logIn(server.url(), "user1", "1", 30000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ------------------------------------------------------------------ driving helpers

    private MainActivity main() {
        return app.main.get();
    }

    private FormFragment form() {
        return (FormFragment) main().getSupportFragmentManager().findFragmentByTag("form");
    }

    private FormFragment openItem(int recordId) {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=view&TableId=1000&RecordId=" + recordId);
        assertNotNull("the form is open", form());
        return form();
    }

    /** Opens item 1, then its Update transition from the FAB's transition menu. */
    private FormFragment openUpdateForm() {
        FormFragment state = openItem(1);
        state.getView().findViewById(R.id.fab_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        clickMenuItem(popup, "Update");
        app.settleNetwork(15000);
        assertTrue(form() instanceof TransitionFormFragment);
        return form();
    }

    private static void clickMenuItem(PopupMenu popup, String title) {
        android.view.Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getSubMenu() != null) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem sub = item.getSubMenu().getItem(j);
                    if (title.contentEquals(sub.getTitle())) { menu.performIdentifierAction(sub.getItemId(), 0); invoke(popup, sub); return; }
                }
            }
            if (title.contentEquals(item.getTitle())) { invoke(popup, item); return; }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void invoke(PopupMenu popup, MenuItem item) {
        PopupMenu.OnMenuItemClickListener l = shadowOf(popup).getOnMenuItemClickListener();
        if (l != null) l.onMenuItemClick(item);
        else ((com.android.internal.view.menu.MenuItemImpl) item).invoke();
        AppDriver.idle();
    }

    private static void clickMenuItem(PopupMenu popup, int id) {
        MenuItem item = popup.getMenu().findItem(id);
        assertNotNull(item);
        assertTrue("menu item is offered", item.isVisible());
        invoke(popup, item);
    }

    private void menu(int id) {
        form().onOptionsItemSelected(new RoboMenuItem(id));
        AppDriver.idle();
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private void ok(AlertDialog d) {
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.settleNetwork(15000);
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** The view of the list row whose text starts with the given text. */
    private View row(String start) {
        View v = find(form().getView(), start);
        assertNotNull("row " + start, v);
        return v;
    }

    private static View find(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), start);
                if (f != null) return f;
            }
        }
        return null;
    }

    private PopupMenu rowMenu(String start) {
        ((View) row(start).getParent()).findViewById(R.id.more).performClick();
        AppDriver.idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private boolean posted(String part) {
        return server.requests().stream().anyMatch(r -> r.contains(part));
    }

    private Uri file(String name, String text) throws IOException {
        File f = new File(main().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(f);
    }

    /** Answers the activity the form started for a result, as the system does. */
    private void answer(Uri uri) {
        ShadowActivity.IntentForResult started = shadowOf(main()).getNextStartedActivityForResult();
        assertNotNull("an activity was started for a result", started);
        Intent data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(main()).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppDriver.idle();
    }

    private Intent nextStarted() {
        Intent i = shadowOf(main()).getNextStartedActivity();
        assertNotNull("an activity was started", i);
        return i;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void attachFileThroughTheChooser() throws IOException {
        openItem(1);
        menu(R.id.attach_file);
        answer(file("report.txt", "all fine"));
        AlertDialog d = alert();
        type(d, R.id.text_input, "Night report");
        ok(d);
        assertTrue(posted("StoreForm"));
        assertNotNull(row("Night report"));
    }

    @Test
    public void attachUrl() {
        openItem(1);
        menu(R.id.add_url);
        AlertDialog d = alert();
        type(d, R.id.title, "Spare parts");
        type(d, R.id.editor, "http://parts.example/7");
        ok(d);
        assertNotNull(row("Spare parts"));
    }

    @Test
    public void addAndEditNote() {
        openItem(1);
        menu(R.id.add_note);
        AlertDialog d = alert();
        type(d, R.id.title, "Called the user");
        type(d, R.id.editor, "Will bring it in tomorrow");
        ok(d);
        assertNotNull(row("Alex Morgan").getRootView());
        assertTrue(((TextView) row("Alex Morgan")).getText().toString().contains("Called the user")
                || find(form().getView(), "Called") != null || findContaining(form().getView(), "Called the user"));

        clickMenuItem(rowMenu("Alex Morgan"), R.id.edit);
        d = alert();
        type(d, R.id.title, "First look, again");
        ok(d);
        assertTrue(findContaining(form().getView(), "First look, again"));
    }

    private static boolean findContaining(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (findContaining(((ViewGroup) v).getChildAt(i), part)) return true;
        }
        return false;
    }

    @Test
    public void deleteAttachment() {
        openItem(1);
        clickMenuItem(rowMenu("Vendor manual"), R.id.delete);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) ok(alert());
        app.settleNetwork(15000);
        assertNull(find(form().getView(), "Vendor manual"));
    }

    @Test
    public void openAttachment() {
        openItem(1);
        row("boot log").performClick();
        app.settleNetwork(15000);
        Intent view = nextStarted();
        System.out.println("open: " + view + " " + AppDriver.dialogAndToast());
    }

    @Test
    public void downloadAttachment() {
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openItem(1);
        clickMenuItem(rowMenu("boot log"), R.id.download);
        Intent service = shadowOf(main().getApplication()).getNextStartedService();
        System.out.println("download: " + service + " " + AppDriver.dialogAndToast());
    }

    @Test
    public void emailTheItem() {
        openItem(1);
        menu(R.id.add_email);
        app.settleNetwork(15000);
        Intent mail = nextStarted();
        System.out.println("mail: " + mail + " " + mail.getExtras() + AppDriver.dialogAndToast());
    }

    @Test
    public void openChat() {
        openItem(1);
        menu(R.id.open_chat);
        app.settleNetwork(15000);
        System.out.println("chat: " + AppDriver.dialogAndToast() + " " + shadowOf(main()).peekNextStartedActivity());
    }

    @Test
    public void disallowedExtensionOnAFileField() throws IOException {
        openUpdateForm();
        System.out.println(AppDriver.viewTree(main()));
    }
}
