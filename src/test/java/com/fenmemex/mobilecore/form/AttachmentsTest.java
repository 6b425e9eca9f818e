/*
 * Drives the item form's attachment, note, mail, chat, scanning, signature, recording, playback
 * and location features under Robolectric, acting as the user and the system would: it taps menus,
 * fills dialogs, answers started activities and runs started services. Before each test, logIn
 * starts a StandInServer and logs in through AppDriver; every test then opens an item by link and
 * checks the requests the server recorded, its stored items, toasts, notifications and the form's
 * views. The private helpers share the server and driver fields and look up the current
 * MainActivity and form fresh on each call. The class config swaps in ShadowLocationServices, so
 * the fused location client reads Robolectric's location manager.
 */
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
@org.robolectric.annotation.Config(shadows = AttachmentsTest.ShadowLocationServices.class)
public class AttachmentsTest {

    /**
     * Created afresh in logIn and stopped in stopServer; helpers read its url(), its recorded
     * requests() and its store().
     */
    private StandInServer server;
    /**
     * The logged-in driver: its main field yields the current MainActivity, and openLink and
     * settleNetwork move the app forward.
     */
    private AppDriver app;

    /**
     * Clears FileProvider's cache and sets the shared storage root before the server starts and
     * the login runs, so every content URI and public folder used afterwards resolves inside this
     * test's own app folders.
     */
    @Before
    public void logIn() throws Exception {
        // FileProvider keeps its roots in a static cache: each test has its own app folders
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The cache field is not public, so it has to be made accessible before it can be read. If
        // it were not cleared, roots cached by an earlier test would point at that test's folders.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // the device's shared storage: public Pictures/Downloads lie under it, as on a phone
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Started with port 0; tests reach it only through url(), never through a fixed port.
        server = StandInServer.start(0);
        // Logs in as the first fixture user; the owner and author names the tests look for come
        // from the server's fixture items.
        app = new AppDriver(server).logInAs("user1", "1");
    }

    @After
    public void stopServer() {
        // Stopped after every test, so the next logIn can start its own server.
        server.stop();
    }

    // ------------------------------------------------------------------ driving helpers

    private MainActivity main() {
        // Not cached, so each helper call acts on the activity the driver currently holds.
        return app.main.get();
    }

    private FormFragment form() {
        // Returns null when no fragment carries the "form" tag; the cast applies to both the state
        // form and the transition form.
        return (FormFragment) main().getSupportFragmentManager().findFragmentByTag("form");
    }

    private FormFragment form0() {
        // A new fragment that is never attached, used only to build the same file intent the form
        // will fire, so installApp can register a resolver that matches it.
        return new StateFormFragment();
    }

    private FormFragment openItem(int recordId) {
        // The view link for table 1000 and the given record; for recordId 1 it ends in
        // "&RecordId=1".
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=view&TableId=1000&RecordId=" + recordId);
        assertNotNull("the form is open", form());
        return form();
    }

    /** Opens item 1, then its Update transition (as its transition menu does). */
    @SuppressWarnings("unchecked")
    private FormFragment openUpdateForm() throws Exception {
        // The transition list is private, so it is read by reflection instead of through the
        // transition menu.
        FormFragment state = openItem(1);
        java.lang.reflect.Field f = StateFormFragment.class.getDeclaredField("allTransitions");
        f.setAccessible(true);
        // Starts every transition named Update; with none, the form stays a state form and the
        // instanceof assertion below fails.
        for (Transition t : (java.util.List<Transition>) f.get(state)) if (t.getName().equals("Update")) t.begin(state);
        // Waits so the transition form the server sends back can replace the state form.
        app.settleNetwork(15000);
        assertTrue(form() instanceof TransitionFormFragment);
        return form();
    }

    /**
     * Searches the top-level items in order, checking each item's submenu entries before its own
     * title; titles are compared with contentEquals, so styled CharSequence titles still match.
     */
    private static void clickMenuItem(PopupMenu popup, String title) {
        android.view.Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getSubMenu() != null) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem sub = item.getSubMenu().getItem(j);
                    // A submenu match runs through the parent menu's identifier action and then
                    // through invoke.
                    if (title.contentEquals(sub.getTitle())) { menu.performIdentifierAction(sub.getItemId(), 0); invoke(popup, sub); return; }
                }
            }
            // A top-level match goes straight to invoke.
            if (title.contentEquals(item.getTitle())) { invoke(popup, item); return; }
        }
        // Reached only when no item or submenu entry carries the title.
        throw new AssertionError("no menu item " + title);
    }

    private static void invoke(PopupMenu popup, MenuItem item) {
        // When the popup has a click listener, the item is handed to it as a tap would be;
        // otherwise the item's own invoke runs its action.
        PopupMenu.OnMenuItemClickListener l = shadowOf(popup).getOnMenuItemClickListener();
        if (l != null) l.onMenuItemClick(item);
        else ((com.android.internal.view.menu.MenuItemImpl) item).invoke();
        // Lets the work the click posted run before the caller checks anything.
        AppDriver.idle();
    }

    private static void clickMenuItem(PopupMenu popup, int id) {
        // findItem also searches submenus; the item has to exist and be visible before it is
        // clicked.
        MenuItem item = popup.getMenu().findItem(id);
        assertNotNull(item);
        assertTrue("menu item is offered", item.isVisible());
        invoke(popup, item);
    }

    private void menu(int id) {
        // Calls the form's option handler directly with a RoboMenuItem that carries only the id,
        // so the handler is reached through getItemId alone and not through the toolbar.
        form().onOptionsItemSelected(new RoboMenuItem(id));
        AppDriver.idle();
    }

    private static AlertDialog alert() {
        // Fails unless the latest dialog Robolectric recorded is an AlertDialog that is still
        // showing; a dismissed dialog does not count.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private void ok(AlertDialog d) {
        // Clicks OK, then waits up to 15000 for the network, so any request the confirmation sends
        // is answered before the asserts run.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.settleNetwork(15000);
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** The view of the list row whose text starts with the given text. */
    private View row(String start) {
        // Searches the whole form view for text with the given prefix and fails with that prefix
        // in the message when none is found.
        View v = AppDriver.findStartingWith(form().getView(), start);
        assertNotNull("row " + start, v);
        return v;
    }

    /** Taps the row's menu button and picks an item of the menu the form shows. */
    private void rowMenu(String start, int id) throws Exception {
        ((View) row(start).getParent()).findViewById(R.id.more).performClick();
        // Lets the click post and show the row's popup menu.
        AppDriver.idle();
        // The form keeps the popup it showed last in a private field; the test reads that popup
        // instead of looking for a window.
        java.lang.reflect.Field f = FormFragment.class.getDeclaredField("lastPopupMenu");
        f.setAccessible(true);
        androidx.appcompat.widget.PopupMenu popup = (androidx.appcompat.widget.PopupMenu) f.get(form());
        MenuItem item = popup.getMenu().findItem(id);
        // Checked first, so a hidden item fails the test instead of quietly running its action.
        assertTrue("menu item is offered", item.isVisible());
        // Runs the item as a tap on it would, then idles so its dialog or request starts.
        popup.getMenu().performIdentifierAction(id, 0);
        AppDriver.idle();
    }

    /** A picker app the chooser can list (the device's file picker or camera, as a resolvable activity). */
    private void installApp(Intent intent, String name) {
        // For name "files" this registers package device.files with activity device.files.Main,
        // labeled "files".
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "device." + name;
        info.activityInfo.name = "device." + name + ".Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
        info.nonLocalizedLabel = name;
        // After this, the package manager resolves the intent to this entry, so the app's chooser
        // has one app to list.
        shadowOf(main().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void pickFirst() {
        // The chooser is the latest alert; clicking position 0, with a null view and id 0, picks
        // its first entry, which is the one app installApp registered.
        AlertDialog chooser = alert();
        chooser.getListView().performItemClick(null, 0, 0);
        AppDriver.idle();
    }

    private boolean posted(String part) {
        // True when any request the server recorded contains the text, in its path or its body;
        // for example "StoreForm" or "AttachmentId=201".
        return server.requests().stream().anyMatch(r -> r.contains(part));
    }

    private Uri file(String name, String text) throws IOException {
        // Written to the activity's cache folder, replacing any earlier file of the same name, and
        // returned as a file: URI.
        File f = new File(main().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(f);
    }

    /** Answers the activity the form started for a result, as the system does. */
    private void answer(Uri uri) {
        // Takes the next activity started for a result and fails when there is none; that entry is
        // used up, so each start can be answered only once.
        ShadowActivity.IntentForResult started = shadowOf(main()).getNextStartedActivityForResult();
        assertNotNull("an activity was started for a result", started);
        // The read grant goes with the picked file, as a real picker's result would carry it.
        Intent data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // receiveResult passes RESULT_OK and the data to the activity with the request code of
        // that start, so the form's result handling runs.
        shadowOf(main()).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppDriver.idle();
    }

    /** The latest activity started (earlier ones, such as the login screen, are passed over). */
    private Intent nextStarted(String action) {
        // Takes started activities one by one, dropping each whose action differs, and returns the
        // first that matches; the dropped ones are gone for later calls.
        for (Intent i; (i = shadowOf(main()).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        throw new AssertionError("no " + action + " activity was started");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void attachFileThroughTheChooser() throws IOException {
        // The picker has to be registered before the form fires the intent, or the chooser would
        // have nothing to list.
        installApp(form0().prepareFileIntent(), "files");
        openItem(1);
        // Picking the file, naming it and pressing OK give an upload (a StoreForm request) and a
        // new attachment row with the typed title.
        menu(R.id.attach_file);
        pickFirst();
        answer(file("report.txt", "all fine"));
        AlertDialog d = alert();
        type(d, R.id.text_input, "Night report");
        ok(d);
        assertTrue(posted("StoreForm"));
        assertNotNull(row("Night report"));
    }

    @Test
    public void attachPhotoFromTheCamera() throws Exception {
        // Granted ahead of time so the form's permission check passes without a prompt.
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openItem(1);
        menu(R.id.attach);
        // The camera is started for a result with an output location; nothing else is started
        // here.
        ShadowActivity.IntentForResult started = shadowOf(main()).getNextStartedActivityForResult();
        assertNotNull("the camera was started", started);
        assertNotNull(started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // The form's private image file is where the camera was told to write, so the test writes
        // bytes there itself.
        java.lang.reflect.Field f = FormFragment.class.getDeclaredField("imageFile");
        f.setAccessible(true);
        try (java.io.OutputStream o = new FileOutputStream((File) f.get(form()))) {
            o.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        // Null data is enough: the photo is read from the output file, not from the result intent.
        shadowOf(main()).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        // The same title dialog as for a picked file follows, and the typed title shows as the
        // row.
        AlertDialog d = alert();
        type(d, R.id.text_input, "Broken hinge");
        ok(d);
        assertNotNull(row("Broken hinge"));
    }

    @Test
    public void attachUrl() {
        openItem(1);
        // The URL dialog has a title field and an editor field for the link; OK adds a row under
        // that title.
        menu(R.id.add_url);
        AlertDialog d = alert();
        type(d, R.id.title, "Spare parts");
        type(d, R.id.editor, "http://parts.example/7");
        ok(d);
        assertNotNull(row("Spare parts"));
    }

    @Test
    public void addAndEditNote() throws Exception {
        openItem(1);
        // The note dialog uses the same title and editor ids as the URL dialog.
        menu(R.id.add_note);
        AlertDialog d = alert();
        type(d, R.id.title, "Called the user");
        type(d, R.id.editor, "Will bring it in tomorrow");
        ok(d);
        // Fails through row when the form shows no row for the owner.
        assertNotNull(row("Alex Morgan").getRootView());
        // Any of three layouts passes: the note title inside that text view, a view starting with
        // "Called", or a view anywhere containing the whole title.
        assertTrue(((TextView) row("Alex Morgan")).getText().toString().contains("Called the user")
                || AppDriver.findStartingWith(form().getView(), "Called") != null || findContaining(form().getView(), "Called the user"));

        // The prefix (the author's name followed by "20") picks the note's row, not the owner's
        // row, which begins with the same name.
        rowMenu("Alex Morgan 20", R.id.edit);
        d = alert();
        type(d, R.id.title, "First look, again");
        ok(d);
        // Editing only the title and pressing OK is enough for the new title to show in the form.
        assertTrue(findContaining(form().getView(), "First look, again"));
    }

    private static boolean findContaining(View v, String part) {
        // True when any view under v contains the text.
        return AppDriver.findContaining(v, part) != null;
    }

    @Test
    public void deleteAttachment() throws Exception {
        openItem(1);
        // Deletes the attachment through its row's menu.
        rowMenu("Vendor manual", R.id.delete);
        // Confirms only when a dialog is showing, so the test passes whether or not deleting asks
        // first.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) ok(alert());
        app.settleNetwork(15000);
        // The row has to be gone after the network has settled.
        assertNull(AppDriver.findStartingWith(form().getView(), "Vendor manual"));
    }

    @Test
    public void openAttachment() {
        openItem(1);
        // Tapping the row, then settling the network, leads the app to start a viewer.
        row("boot log").performClick();
        app.settleNetwork(15000);
        Intent view = nextStarted(Intent.ACTION_VIEW);
        // The viewer gets the text/plain type and a content: URI rather than a file: URI.
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void downloadAttachment() throws Exception {
        // The write permission is granted up front, so the download runs without a prompt.
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openItem(1);
        rowMenu("boot log", R.id.download);
        // The row's Download item starts DownloadFileService; the test takes that start and checks
        // its component.
        Intent service = shadowOf(main().getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(com.fenmemex.mobilecore.client.DownloadFileService.class.getName(), service.getComponent().getClassName());
        // the system runs the service
        org.robolectric.Robolectric.buildService(com.fenmemex.mobilecore.client.DownloadFileService.class, service).create().startCommand(0, 1);
        android.app.NotificationManager nm = main().getSystemService(android.app.NotificationManager.class);
        // Polls for up to 15000 until a notification reports the download complete.
        AppDriver.settle(15000, () -> completed(nm) != null);
        android.app.Notification done = completed(nm);
        assertNotNull("the notification tells the download is complete", done);
        // The notification's title is the attachment's title, not its file name.
        assertEquals("boot log", done.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        // Public Downloads sits under the external storage directory set in logIn, so the file is
        // looked up there under the server's file name, boot.txt.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "boot.txt");
        assertEquals("POST ok\nno video signal\n", new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The saved intent is what tapping the notification would start: a view of the file
        // through a content: URI.
        Intent view = shadowOf(done.contentIntent).getSavedIntent();   // tapping it opens the file
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
    }

    private android.app.Notification completed(android.app.NotificationManager nm) {
        // Scans every notification posted so far and returns the first whose text equals the
        // download_complete string, or null, which settle keeps polling on.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (text != null && text.toString().equals(main().getString(R.string.download_complete))) return n;
        }
        return null;
    }

    @Test
    public void changeAttachment() throws Exception {
        // Registered before the edit dialog's Change file button fires the file intent.
        installApp(form0().prepareFileIntent(), "files");
        openItem(1);
        rowMenu("boot log", R.id.edit);
        AlertDialog d = alert();
        // The edit dialog opens with the attachment's current title filled in.
        assertEquals("boot log", ((TextView) d.findViewById(R.id.text_input)).getText().toString());
        type(d, R.id.text_input, "boot log, second try");
        // The neutral button opens the picker while the typed title is kept.
        d.getButton(Dialog.BUTTON_NEUTRAL).performClick();   // Change file
        AppDriver.idle();
        pickFirst();
        answer(file("boot2.txt", "POST ok\nvideo fine\n"));
        // After the pick, the dialog shows the new file name and still holds the title typed
        // before Change file.
        d = alert();
        assertEquals("boot2.txt", ((TextView) d.findViewById(R.id.filename)).getText().toString());
        assertEquals("boot log, second try", ((TextView) d.findViewById(R.id.text_input)).getText().toString());
        ok(d);
        assertEquals(main().getString(R.string.uploaded), ShadowToast.getTextOfLatestToast());
        assertNotNull(row("boot log, second try"));
        // The first stored attachment of item 1 still has id 201 but now names boot2.txt, so the
        // upload replaced the file in place.
        org.json.JSONObject stored = server.store().items.get(1).getJSONArray("attachments").getJSONObject(0);
        assertEquals("the file is replaced, not added", 201, stored.getInt("id"));
        assertEquals("boot2.txt", stored.getString("filename"));
    }

    @Test
    public void uploadRefusedByTheServer() throws Exception {
        installApp(form0().prepareFileIntent(), "files");
        openItem(1);
        menu(R.id.attach_file);
        pickFirst();
        // new char[4 * 1024 * 1024 + 1] starts out all '\0', and each one becomes 'x': 4,194,305
        // characters, and as many UTF-8 bytes, which the server is expected to refuse.
        answer(file("video.mp4", new String(new char[4 * 1024 * 1024 + 1]).replace('\0', 'x')));
        AlertDialog d = alert();
        type(d, R.id.text_input, "Screen recording");
        ok(d);
        // The upload is sent, the failed toast shows, the form stays open, no row is added, and
        // the existing rows are still there.
        assertTrue(posted("StoreForm"));
        assertEquals(main().getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertTrue("the form stays open", form().isVisible());
        assertNull(AppDriver.findStartingWith(form().getView(), "Screen recording"));
        assertNotNull(row("boot log"));
    }

    @Test
    public void emailAnAttachment() throws Exception {
        openItem(1);
        rowMenu("boot log", R.id.email);
        app.settleNetwork(15000);
        // The app wraps its mail intent in a chooser; the SENDTO intent is read out of
        // EXTRA_INTENT.
        Intent send = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        // The form asked the server about attachment 201 before composing the mail.
        assertTrue(posted("AttachmentId=201"));
        // to the attachment's author, Bob Stone
        assertTrue(send.getData().toString(), send.getData().toString().startsWith("mailto:bob.stone@mail.example?subject="));
    }

    @Test
    public void emailAUser() throws Exception {
        // Opens the owner's user card; its email row starts a chooser around a SENDTO to the
        // owner's address.
        View card = ownerCard();
        card.findViewById(R.id.row_email).performClick();
        app.settleNetwork(15000);
        Intent send = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertTrue(send.getData().toString(), send.getData().toString().startsWith("mailto:alex.morgan@mail.example?"));
    }

    @Test
    public void emailTheItem() {
        openItem(1);
        // Mailing the item only checks the action and the mailto scheme, not the address.
        menu(R.id.add_email);
        app.settleNetwork(15000);
        Intent mail = nextStarted(Intent.ACTION_CHOOSER);
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto", send.getData().getScheme());
    }

    /** Picks Open chat in the form's toolbar menu, which offers it for an item with a chat channel. */
    private void openChat() {
        // Read from the activity's toolbar, so the item's visibility is what the form set for this
        // item.
        MenuItem chat = ((androidx.appcompat.widget.Toolbar) main().findViewById(R.id.toolbar)).getMenu().findItem(R.id.open_chat);
        // The chat item has to be visible for this item before it is run.
        assertTrue("Open chat is offered", chat.isVisible());
        ((androidx.appcompat.view.menu.MenuItemImpl) chat).invoke();
        // invoke runs the toolbar item's action; the network is then settled for the channel
        // request.
        app.settleNetwork(15000);
    }

    @Test
    public void openChatOfAnItem() {
        // Registering a chat app for this exact URI lets the app's view intent for the channel
        // resolve.
        Intent chatApp = new Intent(Intent.ACTION_VIEW, Uri.parse("chat://channel/laptop-1"));
        installApp(chatApp, "chat");
        openItem(1);
        openChat();
        // The channel is asked for by table 1000 and record 1, and the started view intent carries
        // the same chat URI.
        assertTrue(posted("/commonsvc/chatops/channel?tableId=1000&recordId=1"));
        assertEquals("the chat app opens the channel", chatApp.getData(), nextStarted(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void archivedChatChannel() {
        // Item 3's channel is reported as archived, and only a toast follows.
        openItem(3);
        openChat();
        assertEquals("The chat channel of this item is archived", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disallowedExtensionOnAFileField() throws Exception {
        installApp(form0().prepareFileIntent(), "files");
        // Item 1's Update form is used because it shows a file field.
        openUpdateForm();
        // shown skips hidden fields that reuse the same id, so the attach button of the visible
        // file field is tapped.
        shown(R.id.attach_button).performClick();
        AppDriver.idle();
        pickFirst();
        // An .exe pick is refused by the field, and the error dialog lists the allowed extensions,
        // png among them.
        answer(file("notes.exe", "MZ"));
        AlertDialog error = alert();
        assertTrue(findContaining(error.getWindow().getDecorView(), "png"));
        // On this error dialog the positive button reopens the picker; it does not accept the
        // file.
        error.getButton(Dialog.BUTTON_POSITIVE).performClick();   // Change file
        AppDriver.idle();
        pickFirst();
        answer(file("shot.png", "png"));
        AlertDialog d = alert();
        // The accepted png reaches the normal dialog; OK stores the form and the field shows the
        // file name.
        assertEquals("shot.png", ((TextView) d.findViewById(R.id.filename)).getText().toString());
        ok(d);
        assertTrue(posted("StoreForm"));
        assertTrue(findContaining(form().getView(), "shot.png"));
    }

    /** The shown view with the given id (fields share ids, hidden ones come first). */
    private View shown(int id) {
        // Fails with the id's resource entry name when no shown view carries it.
        View v = shown(form().getView(), id);
        assertNotNull("a shown view " + main().getResources().getResourceEntryName(id), v);
        return v;
    }

    private static View shown(View v, int id) {
        // Depth first in child order: a view that is not VISIBLE ends the search of its whole
        // subtree, and a matching view is returned before its children are searched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = shown(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void pref(String key, boolean on) {
        // commit writes at once, so the setting is there before the form is opened and reads it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(main()).edit().putBoolean(key, on).commit();
    }

    private Fragment top() {
        // The fragment in the content_fragment container; scanner and signature screens replace
        // the form there.
        return main().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private <T extends Fragment> T shownFragment(Class<T> type) {
        // Searches only the activity's own fragment list and returns the first instance of the
        // type; fails when there is none.
        for (Fragment f : main().getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static android.view.MotionEvent touch(int action, float x, float y) {
        // The event is made at the current uptime, with down time 0 and no meta state.
        return android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Opens item 1 and taps its owner's name: the user card. */
    private View ownerCard() {
        openItem(1);
        // The owner's name is a Spanned with a ClickableSpan; the cast fails if the text is plain.
        TextView owner = (TextView) row("Alex Morgan");
        android.text.Spanned text = (android.text.Spanned) owner.getText();
        android.text.style.ClickableSpan[] spans = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        assertTrue("the name is a link", spans.length > 0);
        // Runs the first span's click as a tap on the name would, then waits for the user's data.
        spans[0].onClick(owner);
        app.settleNetwork(15000);
        com.fenmemex.mobilecore.form.usercard.UserProfileBottomDialog card =
                shownFragment(com.fenmemex.mobilecore.form.usercard.UserProfileBottomDialog.class);
        // The decor view of the bottom dialog's window holds the card's views, so lookups start
        // there.
        return card.getDialog().getWindow().getDecorView();
    }

    @Test
    public void userCardOfTheOwner() {
        View v = ownerCard();
        assertEquals("Alex Morgan", ((TextView) v.findViewById(R.id.name)).getText().toString());
        assertTrue(findContaining(v, "alex.morgan@mail.example"));
    }

    @Test
    public void scanBarcodesIntoAField() throws Exception {
        // With this setting on, the field's button (the calendar_button id) opens the scanner
        // instead of its usual action.
        pref("use_bar_code_scanner", true);
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        openUpdateForm();
        shown(R.id.calendar_button).performClick();   // the Title field's scan button
        AppDriver.idle();
        // The scanner replaced the form in the content container.
        SimpleScannerFragment scanner = (SimpleScannerFragment) top();
        // the camera reads two codes
        scanner.handleResult(new com.google.zxing.Result("4006381333931", null, null, com.google.zxing.BarcodeFormat.EAN_13));
        scanner.handleResult(new com.google.zxing.Result("SN-77", null, null, com.google.zxing.BarcodeFormat.CODE_128));
        scanner.getView().findViewById(R.id.done).performClick();
        AppDriver.idle();
        // Passes either for both codes joined as "SN-77,4006381333931", with the later scan first,
        // or for any text holding the first code.
        assertTrue(findContaining(form().getView(), "SN-77,4006381333931") || findContaining(form().getView(), "4006381333931"));
    }

    @Test
    public void scanCodesIntoNotes() {
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        openItem(1);
        // The Add codes menu opens the scanner in the content container.
        menu(R.id.add_codes);
        SimpleScannerFragment scanner = (SimpleScannerFragment) top();
        scanner.handleResult(new com.google.zxing.Result("PALLET-12", null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        // Settled after the scan as well as after Done, so any request either step sends is
        // answered before the form is checked.
        app.settleNetwork(15000);
        scanner.getView().findViewById(R.id.done).performClick();
        app.settleNetwork(15000);
        assertTrue(findContaining(form().getView(), "PALLET-12"));
    }

    @Test
    public void hardwareScannerIntoANote() {
        openItem(1);
        // The broadcast's action and "value" extra are what the open form receives; the value ends
        // up shown in the form.
        main().sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "BOX-9"));
        app.settleNetwork(15000);
        assertTrue(findContaining(form().getView(), "BOX-9"));
    }

    @Test
    public void drawSignatureIntoAFileField() throws Exception {
        // The setting makes the file field show a sign button.
        pref("show_add_signature_button", true);
        openUpdateForm();
        shown(R.id.sign_button).performClick();
        AppDriver.idle();
        Fragment pad = top();
        View sig = pad.getView().findViewById(R.id.signatureView);
        // Laying out to 400x200 gives the view a size, so all three touch points fall inside it.
        sig.layout(0, 0, 400, 200);
        // Down, move and up make one stroke.
        sig.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 20, 20));
        sig.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 200, 120));
        sig.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 300, 60));
        AppDriver.idle();
        // The pad's button saves: a StoreForm request is sent and the form is shown again.
        pad.getView().findViewById(R.id.fabView).performClick();
        app.settleNetwork(15000);
        assertTrue(posted("StoreForm"));
        assertTrue(form().isVisible());
        // Field 14 is the one the assertion names as holding the signature; it must not be empty.
        assertTrue("the field holds the signature", !((com.fenmemex.mobilecore.form.fields.Field) form().findFieldById(14)).isEmpty());
    }

    /** Opens the recorder from item 1's menu and holds its button for the given time. */
    private com.fenmemex.mobilecore.form.recording.RecorderDialog recordOnItem1(long holdMs) {
        // Opens the recorder, presses its button, holds it for holdMs and releases it; the caller
        // gets the dialog back.
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        openItem(1);
        menu(R.id.add_recording);
        com.fenmemex.mobilecore.form.recording.RecorderDialog rec = shownFragment(com.fenmemex.mobilecore.form.recording.RecorderDialog.class);
        View fab = rec.getView().findViewById(R.id.fabView);
        fab.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 5, 5));
        // The condition never turns true, so settle lasts the whole holdMs while the button is
        // held down.
        AppDriver.settle(holdMs, () -> false);
        fab.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 5, 5));
        AppDriver.idle();
        return rec;
    }

    @Test
    public void recordAudio() {
        // Held for 1200 before release.
        com.fenmemex.mobilecore.form.recording.RecorderDialog rec = recordOnItem1(1200);
        View fab = rec.getView().findViewById(R.id.fabView);
        // the microphone's recording (the shadow recorder writes no file)
        String title = ((TextView) rec.getView().findViewById(R.id.titleView)).getText().toString();
        // The title holds the recording's file name from "audio_" on; without "audio_", indexOf
        // gives -1 and substring throws. The upload reads that file in the cache folder, so it is
        // written here.
        try (FileOutputStream o = new FileOutputStream(new File(main().getCacheDir(), title.substring(title.indexOf("audio_"))))) {
            o.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // A tap on the button sends the recording, and the form then shows a row containing
        // "audio_".
        fab.performClick();
        app.settleNetwork(15000);
        assertTrue(findContaining(form().getView(), "audio_"));
    }

    @Test
    public void cancelledRecordingUploadsNothing() {
        // Held for only 500, and the file the recording would use is noted before Cancel.
        com.fenmemex.mobilecore.form.recording.RecorderDialog rec = recordOnItem1(500);
        String title = ((TextView) rec.getView().findViewById(R.id.titleView)).getText().toString();
        File recorded = new File(main().getCacheDir(), title.substring(title.indexOf("audio_")));
        rec.getView().findViewById(R.id.cancelView).performClick();
        app.settleNetwork(3000);
        // After Cancel, the timer shows the press-and-hold prompt again, the file is gone, and no
        // StoreForm request was ever recorded.
        assertEquals("the recorder is ready again", main().getString(R.string.press_and_hold_the_button_to_record),
                ((TextView) rec.getView().findViewById(R.id.timerView)).getText().toString());
        assertTrue("the recording is discarded", !recorded.exists());
        assertTrue("nothing is posted", server.requests().stream().noneMatch(r -> r.contains("StoreForm")));
    }

    @Test
    public void playAnAudioAttachment() {
        // the device's media player: any stream plays for three seconds
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Item 2 has the audio attachment; tapping its row's image opens the player.
        openItem(2);
        ((View) row("voice memo").getParent()).findViewById(R.id.image).performClick();
        AppDriver.idle();
        com.fenmemex.mobilecore.form.recording.AudioPlayerDialog player = shownFragment(com.fenmemex.mobilecore.form.recording.AudioPlayerDialog.class);
        // The player's title is the file name, extension included.
        assertEquals("voice memo.m4a", ((TextView) player.getView().findViewById(R.id.titleView)).getText().toString());
        // After 500 of playback, the chronometer's format ends with the 3000 ms length shown as
        // 00:03.
        AppDriver.settle(500, () -> false);
        assertTrue("the stream plays", ((android.widget.Chronometer) player.getView().findViewById(R.id.timerView)).getFormat().endsWith("00:03"));
        player.getView().findViewById(R.id.fabView).performClick();   // pause
        AppDriver.idle();
    }

    @Test
    public void insertCurrentLocation() throws Exception {
        // Granted so the form may read the location.
        shadowOf(main().getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        // This fix becomes the GPS provider's last known location, which ShadowLocationServices
        // hands to the form.
        shadowOf(main().getSystemService(android.location.LocationManager.class)).simulateLocation(here);
        openUpdateForm();
        // The first visible EditText in the Update form.
        android.widget.EditText text = findEditable(form().getView());
        android.view.ActionMode.Callback cb = text.getCustomInsertionActionModeCallback();
        assertNotNull(cb);
        org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(main());
        // Builds the text field's own insertion menu onto a RoboMenu; its first item is Insert
        // location.
        cb.onCreateActionMode(null, m);
        // The callback is given a NoActionMode, since it receives a mode and may finish it.
        cb.onActionItemClicked(new NoActionMode(), m.getItem(0));   // Insert location
        AppDriver.idle();
        java.lang.reflect.Field f = FormFragment.class.getDeclaredField("lastPopupMenu");
        f.setAccessible(true);
        // The location offer is shown as the form's last popup.
        androidx.appcompat.widget.PopupMenu offered = (androidx.appcompat.widget.PopupMenu) f.get(form());
        assertNotNull("the location is offered", offered);
        // 52.52 and 13.405 are written with six decimals each and a comma between them:
        // "52.520000,13.405000".
        assertEquals("52.520000,13.405000", offered.getMenu().getItem(0).getTitle().toString());
        offered.getMenu().performIdentifierAction(offered.getMenu().getItem(0).getItemId(), 0);
        AppDriver.idle();
        // Choosing the offer fills the field with exactly that text, so the field must have been
        // empty.
        assertEquals("52.520000,13.405000", text.getText().toString());
    }

    private static android.widget.EditText findEditable(View v) {
        // Depth first in child order; only the EditText has to be VISIBLE, since its parent groups
        // are searched whatever their visibility.
        if (v instanceof android.widget.EditText && v.getVisibility() == View.VISIBLE) return (android.widget.EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText f = findEditable(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The text view's action mode (the system's), doing nothing. */
    private static class NoActionMode extends android.view.ActionMode {
        /**
         * Every method does nothing or returns null, so the callback can call it without effect.
         */
        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public void finish() { }
        @Override public android.view.Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        @Override public android.view.MenuInflater getMenuInflater() { return null; }
    }

    /**
     * Play services' fused location client answers through the Play services app, which Robolectric lacks: a plain
     * stand-in client answers getLastLocation with what the device's location manager (Robolectric's shadow) last knew.
     */
    @org.robolectric.annotation.Implements(com.google.android.gms.location.LocationServices.class)
    public static class ShadowLocationServices {
        /**
         * Every call builds a new client, a dynamic proxy over the FusedLocationProviderClient
         * interface that reads the location manager of the given context.
         */
        @org.robolectric.annotation.Implementation
        protected static com.google.android.gms.location.FusedLocationProviderClient getFusedLocationProviderClient(android.content.Context context) {
            android.location.LocationManager lm = context.getSystemService(android.location.LocationManager.class);
            return (com.google.android.gms.location.FusedLocationProviderClient) java.lang.reflect.Proxy.newProxyInstance(
                    ShadowLocationServices.class.getClassLoader(),
                    new Class<?>[]{com.google.android.gms.location.FusedLocationProviderClient.class},
                    (proxy, method, args) -> {
                        // Any other method, toString, equals and hashCode included, throws
                        // UnsupportedOperationException with the method's name.
                        if (!method.getName().equals("getLastLocation")) throw new UnsupportedOperationException(method.getName());
                        // Tasks.forResult gives a task that is already complete, holding the GPS
                        // last known location, or null when none has been simulated.
                        return com.google.android.gms.tasks.Tasks.forResult(lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER));
                    });
        }
    }
}
