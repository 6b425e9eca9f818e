/*
 * Robolectric tests of the quick links screen, which every test opens right after a fresh login.
 * Links are added through the add dialog and through other screens' add-to-quick-links menu item,
 * and a swipe delete is undone. Linked items and submit forms are saved into the local offline
 * tables, the first links are published as launcher shortcuts, and a link with a scheme the app
 * does not handle goes to another app. Checks read the screen text, toasts and dialogs, the
 * requests the server received and the offline tables.
 */
package com.fenmemex.sbmmobile.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.sbmmobile.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.OfflineTransition;
import com.fenmemex.sbmmobile.wcfolders.QuickLinksFragment;

import org.robolectric.shadows.ShadowToast;

/**
 * Quick links: add a URL link through the dialog, a swipe delete that is undone, saving a link for offline,
 * adding the screen shown (item, report, calendar), the launcher shortcuts, and a link of an unknown scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLinksTest {

    private AppScreens s;

    @Before
    public void logIn() {
        s = new AppScreens();
        // Every test starts on quick links, so the helpers can find its floating button and its
        // recycler view.
        s.open(R.string.quick_links);
    }

    @After
    public void stop() {
        s.server.stop();
    }

    /**
     * The floating button opens the add dialog. The latest dialog that Robolectric recorded is
     * taken to be it, and the cast fails if that dialog is of another kind.
     */
    private AlertDialog openAddDialog() {
        s.main().findViewById(R.id.fab_button).performClick();
        AppDriver.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Filling in both fields and tapping OK must send createfolderitem and list the new link by
     * its title.
     */
    @Test
    public void addedUrlLinkIsStoredAndListed() {
        AlertDialog dialog = openAddDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("Team wiki");
        ((EditText) dialog.findViewById(R.id.editor)).setText("http://wiki.example/team?a=1&b=2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        // The check runs over all requests since login, so any createfolderitem request passes.
        assertTrue(s.server.requests().toString(), s.server.requests().stream().anyMatch(r -> r.contains("createfolderitem")));
        assertTrue(s.screen(), s.screen().contains("\"Team wiki\""));
    }

    /**
     * OK must be enabled only while both the title and the URL hold text.
     */
    @Test
    public void addDialogKeepsOkDisabledWhileAFieldIsEmpty() {
        AlertDialog dialog = openAddDialog();
        // OK is fetched once, and its enabled state follows the fields as they change: URL only is
        // off, both filled is on, and an emptied URL is off again.
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(R.id.editor)).setText("http://wiki.example/");
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.title)).setText("Wiki");
        assertTrue(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.editor)).setText("");
        assertFalse(ok.isEnabled());
    }

    /**
     * A swipe removes the Intranet link from the list, and Undo on the snackbar brings it back
     * without a deletefolderitem request.
     */
    @Test
    public void swipedLinkGoesAndComesBackOnUndo() throws Exception {
        // The swipe is done through the helper's callback, because Robolectric cannot play a real
        // swipe gesture.
        RecyclerView list = s.main().findViewById(R.id.recyclerView);
        ItemTouchHelper helper = null;
        // attachToRecyclerView adds the ItemTouchHelper as one of the list's item decorations, so
        // the helper is found among them.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        // The helper's callback is private, so it is read by reflection in order to call onSwiped
        // as a finished swipe would.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(helper);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached rows are searched, so the Intranet row must be laid out on screen.
            if (AppScreens.has(list.getChildAt(i), "Intranet")) row = list.getChildAt(i);
        }
        callback.onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
        s.app.settleNetwork(3000);
        assertFalse(s.screen(), s.screen().contains("\"Intranet\""));
        int mark = s.mark();
        // Undo is the snackbar's action button, found in the activity's views by the material
        // library's id.
        s.main().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        s.app.settleNetwork(15000);
        assertTrue(s.screen(), s.screen().contains("\"Intranet\""));
        // After Undo, no deletefolderitem request may follow, so the link was never removed from
        // the server.
        assertFalse(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("deletefolderitem")));
    }
    /**
     * Searches only attached rows, so the link must be laid out on screen. If it is not found, the
     * test fails with the screen text.
     */
    private View row(String title) {
        RecyclerView list = s.main().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppScreens.has(list.getChildAt(i), title)) return list.getChildAt(i);
        }
        throw new AssertionError("no link " + title + "\n" + s.screen());
    }

    /**
     * Long-pressing an item link and confirming must store that item in the OfflineItem table and
     * report it in a toast.
     */
    @Test
    public void longPressedItemLinkIsSavedForOffline() {
        assertTrue(row("IS-1 Laptop does not start").performLongClick());
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        // The row may be written only after the network has settled, so the test waits until the
        // OfflineItem table has any row.
        AppDriver.settle(10000, () -> !CupboardDBHelper.getReadable().query(OfflineItem.class).list().isEmpty());
        List<OfflineItem> stored = CupboardDBHelper.getReadable().query(OfflineItem.class).list();
        assertEquals(1, stored.size());
        // The link points to record 1 of table 1000, and those ids must be stored.
        assertEquals(1000, stored.get(0).tableId);
        assertEquals(1, stored.get(0).recId);
        assertEquals("Saved IS-1 Laptop does not start", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** A link to a submit form, saved for offline: the form is stored with the link's id in its address. */
    @Test
    public void longPressedSubmitFormLinkStoresTheFormForOffline() {
        // A link to a submit form for table 1002 in project 30 is added through the dialog first,
        // so it can then be saved for offline.
        AlertDialog add = openAddDialog();
        ((EditText) add.findViewById(R.id.title)).setText("New request");
        ((EditText) add.findViewById(R.id.editor)).setText(s.server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=submit&ProjectId=30&TableId=1002");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);

        assertTrue(row("New request").performLongClick());
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        AppDriver.settle(10000, () -> !CupboardDBHelper.getReadable().query(OfflineTransition.class).list().isEmpty());
        List<OfflineTransition> stored = CupboardDBHelper.getReadable().query(OfflineTransition.class).list();
        assertEquals(1, stored.size());
        // The stored address carries the lower-case recordid -1 of a new record and ends with the
        // link's positive id, e.g. "#quickLinkId=12". The regex rejects 0 and leading zeros.
        assertTrue(stored.get(0).url, stored.get(0).url.contains("projectId=30&recordid=-1&tableId=1002") && stored.get(0).url.matches(".*#quickLinkId=[1-9][0-9]*"));
        // More than two characters means the stored form JSON holds more than an empty "{}" or
        // "[]".
        assertTrue(stored.get(0).storedFormJson.length() > 2);
    }

    /**
     * A report link has nothing to save for offline, so a long press must show no dialog.
     */
    @Test
    public void longPressOnAReportLinkOffersNoOfflineCopy() {
        row("All Issues").performLongClick();
        AppDriver.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Either no dialog has been shown at all, or the latest one is already closed.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    /** Taps the screen's "add to quick links" and says yes; the server is asked to create the link. */
    private void addShownScreen(String what) {
        // Taking the mark first means that only the requests caused by this add are checked.
        int mark = s.mark();
        // clickMenuItem reports whether the activity's options menu had the item and handled the
        // click.
        assertTrue(what, shadowOf(s.main()).clickMenuItem(R.id.add_to_quick_links));
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(what, dialog != null && dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        // The trailing '&' makes the command match createfolderitem exactly and not some longer
        // command name.
        assertTrue(what + s.requestsSince(mark), s.requestsSince(mark).stream().anyMatch(r -> r.contains("command=createfolderitem&")));
        assertEquals(s.main().getString(R.string.link_added), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** The item and the report opened from quick links, and a calendar from the drawer, each go to quick links. */
    @Test
    public void shownItemReportAndCalendarAreAddedToQuickLinks() {
        // Each link is opened from quick links, added, and then left with back, returning to quick
        // links for the next one.
        for (String link : new String[] {"IS-1 Laptop does not start", "All Issues"}) {
            s.tap(link);
            // Leaving quick links shows that the menu item used next belongs to the opened screen.
            assertFalse(String.valueOf(s.content()), s.content() instanceof QuickLinksFragment);
            addShownScreen(link);
            s.back();
        }
        s.open(R.string.calendars);
        s.tap("Team calendar");
        addShownScreen("calendar");

        s.open(R.string.quick_links);
        RecyclerView list = s.main().findViewById(R.id.recyclerView);
        // Eight rows after the three adds, so the list held five links before them.
        assertEquals(s.screen(), 8, list.getAdapter().getItemCount());
        int mark = s.mark();
        // Scrolls to the last position, so that the added calendar's row is laid out and can be
        // tapped.
        list.scrollToPosition(7);
        AppDriver.idle();
        s.tap("Team calendar");
        // The calendar opened from its new link must ask for the same feed, 901, that the Team
        // calendar uses.
        assertTrue("the added calendar opens its feed", s.requestsSince(mark).stream().anyMatch(r -> r.contains("feedaggregation=901")));
    }

    /** A server with no link folders: adding an item is still sent and answered, and quick links stop loading. */
    @Test
    public void withNoFoldersOnServerAddingALinkIsAnsweredAndQuickLinksShowEmpty() throws Exception {
        // The store's folders map is private, so it is cleared by reflection, which leaves the
        // server with no link folders.
        Field folders = standin.server.Store.class.getDeclaredField("folders");
        folders.setAccessible(true);
        ((java.util.Map<?, ?>) folders.get(s.server.store())).clear();

        s.tap("IS-1 Laptop does not start");
        int mark = s.mark();
        assertTrue(shadowOf(s.main()).clickMenuItem(R.id.add_to_quick_links));
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.app.settleNetwork(15000);
        assertTrue("the link is asked for" + s.requestsSince(mark), s.requestsSince(mark).stream().anyMatch(r -> r.contains("command=createfolderitem&")));
        // The server's error answer reaches the user as this toast.
        assertEquals("Folder not found", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // Going to another screen and back loads quick links again from the server, which now has
        // no folders.
        s.open(R.string.calendars);
        s.open(R.string.quick_links);
        // A hidden progress view shows that the load finished, instead of the spinner going on for
        // ever.
        assertEquals(s.screen(), View.GONE, s.main().findViewById(R.id.progress).getVisibility());
        assertTrue(s.screen(), s.screen().contains(s.main().getString(R.string.quick_links_empty)));
    }

    /** The first four links are the launcher's shortcuts; one opens its screen in the app. */
    @Test
    public void firstLinksArePublishedAsLauncherShortcuts() {
        // Read after quick links has loaded, since the shortcuts are published from the links.
        List<ShortcutInfo> shortcuts = s.main().getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(4, shortcuts.size());
        assertEquals("folder_link_951", shortcuts.get(0).getId());
        assertEquals("All Issues", String.valueOf(shortcuts.get(0).getShortLabel()));
        assertEquals("Intranet", String.valueOf(shortcuts.get(1).getShortLabel()));
        // A URL link's shortcut carries its address as the intent's data.
        assertEquals("http://intranet.example/", String.valueOf(shortcuts.get(1).getIntent().getData()));

        // Going back first leaves quick links, so only the shortcut's intent can lead to the
        // report screen.
        s.back();
        int mark = s.mark();
        Intent shortcut = shortcuts.get(0).getIntent();
        s.app.main.newIntent(shortcut);
        s.app.settleNetwork(15000);
        assertFalse(String.valueOf(s.content()), s.content() instanceof QuickLinksFragment);
        // ReportId=1 must be followed by '&' or end the request, so ReportId=10 does not match.
        assertTrue(s.requestsSince(mark).toString(), s.requestsSince(mark).stream().anyMatch(r -> r.contains("ReportId=1&") || r.endsWith("ReportId=1")));
    }

    /** A link of a scheme the app does not know is handed on to the system, and the home screen stays. */
    @Test
    public void linkOfAnUnknownSchemeGoesToAnotherApp() {
        // Clears the intents recorded earlier, so the next one read is the one that this link
        // started.
        shadowOf(s.main()).clearNextStartedActivities();
        s.app.openLink("ftp://files.example/report.pdf");
        assertEquals(s.main().getString(R.string.unsupported_url_msg), String.valueOf(ShadowToast.getTextOfLatestToast()));
        Intent handedOn = shadowOf(s.main()).getNextStartedActivity();
        assertNotNull(handedOn);
        // The app may wrap the view intent in a chooser, in which case the wrapped intent is the
        // one checked.
        if (Intent.ACTION_CHOOSER.equals(handedOn.getAction())) handedOn = handedOn.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("ftp://files.example/report.pdf", String.valueOf(handedOn.getData()));
        assertFalse(s.content() instanceof QuickLinksFragment);
    }
}
