/*
 * Drives the app's offline features end to end under Robolectric. Each test logs in through
 * AppDriver against a StandInServer, then taps drawer entries, list rows and buttons of
 * MainActivity. It checks both the local Cupboard database (stored items, pending forms) and the
 * requests the server recorded. Helpers build on each other: drawer opens screens, openHub and tab
 * reach the offline hub's pages, and saveTwoItemsFromList and queueUpdateOf put data into storage.
 * sendQueue, runSync and runRequestedSync play the system's part in sending queued forms and
 * syncing stored items, while network toggles the shadowed connectivity and several tests edit or
 * stop the server to make later calls fail.
 */
package com.fenmemex.mobilecore.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.SimpleListReportFragment;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.OfflineTransition;
import com.fenmemex.mobilecore.offline.db.PendingForm;
import com.fenmemex.mobilecore.offline.sync.SyncAdapter;
import com.fenmemex.mobilecore.offline.sync.SyncUtils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.R;
import com.fenmemex.sbmmobile.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** The offline jobs, driven from MainActivity after logging in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class OfflineJobsTest {

    /**
     * The current test's server, started in logIn and stopped in stopServer; tests read its
     * requests() and change its store() to steer what later calls get back.
     */
    private StandInServer server;
    /**
     * Logged-in driver; its main controller holds the MainActivity every helper acts on.
     */
    private AppDriver app;

    @Before
    public void logIn() {
        // the app keeps its offline database helper and the sync listeners in statics: each test starts afresh
        CupboardDBHelper.clearInstance();
        // The statics are cleared before the server starts and the login runs, so the login's own
        // work lands in fresh state rather than in what the previous test left.
        ShadowSyncStatusContentResolver.reset();
        server = StandInServer.start(0);
        // Every helper below assumes this login has already opened MainActivity.
        app = new AppDriver(server).logInAs("user1", "1");
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods whether the test passed or failed, so the server is stopped
        // either way.
        server.stop();
    }

    /**
     * The activity is read from the controller on every call, so helpers always see the instance
     * the controller currently holds.
     */
    private MainActivity main() {
        return app.main.get();
    }

    /**
     * The fragment in the main content container; tests check its type to know which screen is
     * showing.
     */
    private Fragment content() {
        return main().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Taps the drawer entry with the given text. */
    private void drawer(String text) {
        ListView list = main().findViewById(R.id.drawer_list);
        // Rows are built through the adapter rather than read from laid-out children, so entries
        // are found even if the ListView has not drawn them. The first row whose text starts with
        // the given text is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.findStartingWith(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // Lets the network calls started by the click finish, with 10000 as the limit
                // passed to AppDriver.
                app.settleNetwork(10000);
                return;
            }
        }
        // The failure message carries the view tree, so a missing entry can be diagnosed from the
        // test report alone.
        throw new AssertionError("no drawer entry " + text + "\n" + AppDriver.viewTree(main()));
    }

    private TabbedOfflineFragment openHub() {
        drawer("Offline");
        // The Offline entry must have replaced the content with the hub before it is cast.
        assertTrue(AppDriver.viewTree(main()), content() instanceof TabbedOfflineFragment);
        return (TabbedOfflineFragment) content();
    }

    // ------------------------------------------------------------------ driving helpers

    private <T extends Fragment> T tab(TabbedOfflineFragment hub, int index, Class<T> type) {
        ViewPager pager = hub.getView().findViewById(R.id.pager);
        pager.setCurrentItem(index);
        // Selecting the page makes the ViewPager create its fragment. settle then polls until a
        // child of the requested type exists and, if it is a ListFragment, has its adapter,
        // because lists fill asynchronously. Fragments that are not lists count as ready as soon
        // as they exist.
        AppDriver.settle(5000, () -> {
            for (Fragment f : hub.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) return !(f instanceof ListFragment) || ((ListFragment) f).getListAdapter() != null;
            }
            return false;
        });
        // The first matching child fragment wins, so index and type must agree: a type that lives
        // on another, already created page would be returned instead. When none matches, the test
        // fails with the type's name.
        for (Fragment f : hub.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static ListView list(Fragment f) {
        // Only valid for ListFragment content; any other fragment throws ClassCastException.
        return ((ListFragment) f).getListView();
    }

    private void click(ListView list, int position) {
        // The row view is inflated afresh and passed to performItemClick, which calls the list's
        // item click listener with this position and the adapter's id. The wait afterwards uses
        // 15000 as its limit.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        app.settleNetwork(15000);
    }

    private void longPress(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Calls the long-click listener directly instead of replaying a touch gesture; a list
        // without such a listener throws NullPointerException here.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        app.settleNetwork(15000);
    }

    private FormFragment form() {
        // The form screen is found by its "form" tag and is null when none is open; callers cast
        // it to TransitionFormFragment when they expect a transition.
        return (FormFragment) main().getSupportFragmentManager().findFragmentByTag("form");
    }

    private static List<OfflineItem> storedItems() {
        // All OfflineItem rows through the shared helper; tests treat the query's first row as
        // "the first stored item".
        return CupboardDBHelper.getReadable().query(OfflineItem.class).list();
    }

    private static List<PendingForm> queue() {
        // All PendingForm rows, the queue of forms waiting to be sent.
        return CupboardDBHelper.getReadable().query(PendingForm.class).list();
    }

    private void network(boolean on) {
        // On sets a connected Wi-Fi NetworkInfo on the shadow ConnectivityManager. Off clears it,
        // so getActiveNetworkInfo returns null.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        else shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Opens the report listing All Issues and saves its first two rows for offline use (long-press, tap, Save). */
    private void saveTwoItemsFromList() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?ReportPage&template=reports/jsonlist&ReportId=1");
        // The report must open as a SimpleListReportFragment before its rows are used.
        assertTrue(AppDriver.viewTree(main()), content() instanceof SimpleListReportFragment);
        ListView rows = list(content());
        // The long-press on row 0 starts the selection with that row, and the click on row 1 adds
        // the second. Save is looked up through the decor view because the action mode's menu
        // lives outside the content fragment.
        longPress(rows, 0);
        click(rows, 1);
        View save = main().getWindow().getDecorView().findViewById(R.id.save);
        assertNotNull("the action mode offers Save\n" + AppDriver.viewTree(main()), save);
        save.performClick();
        // Saving fetches both items from the server, hence the longer wait before counting the two
        // stored rows.
        app.settleNetwork(20000);
        assertEquals(2, storedItems().size());
    }

    private void queueUpdateOfItem1() {
        // Item 1 is the record most tests use; lockByOther and the server edits later target the
        // same id.
        queueUpdateOf(1);
    }

    /** Opens the item's Update transition from the state form's transition menu, with the network cut, and submits it. */
    private void queueUpdateOf(int recordId) {
        // The size is taken first so the final check still holds when a form is already queued, as
        // when items 1 and 2 are queued in turn.
        int queued = queue().size();
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=view&TableId=1000&RecordId=" + recordId);
        assertNotNull("the form is open", form());
        chooseUpdate();
        // The network is cut only after the form and its Update transition have loaded online, so
        // the submit cannot reach the server.
        network(false);
        ((TransitionFormFragment) form()).submit();
        // Waits for a showing AlertDialog. If none appeared, the latest dialog can be null, which
        // assertNotNull then reports.
        AppDriver.settle(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick(); // save and close
        AppDriver.idle();
        // Answering the dialog's positive button must have added exactly one PendingForm.
        assertEquals(queued + 1, queue().size());
    }

    /** Picks Update in the open state form's transition menu. */
    private void chooseUpdate() {
        // the FAB's transition menu (an androidx PopupMenu, which Robolectric does not track): the same items, then Update
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(main(), form().getView());
        // The private addTransitionsToMenu of StateFormFragment is called by reflection on the
        // current form to fill the popup's menu. Any reflection failure is turned into an
        // AssertionError.
        try {
            java.lang.reflect.Method add = com.fenmemex.mobilecore.form.StateFormFragment.class.getDeclaredMethod("addTransitionsToMenu", android.view.Menu.class);
            add.setAccessible(true);
            add.invoke(form(), popup.getMenu());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        android.view.MenuItem update = null;
        // Titles are collected from the top level and one level of submenus so a failure shows
        // what was offered. Deeper submenus are not searched, and if several items are titled
        // Update the last one wins.
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            android.view.MenuItem item = popup.getMenu().getItem(i);
            offered.append(item.getTitle()).append(' ');
            if ("Update".contentEquals(item.getTitle())) update = item;
            if (item.getSubMenu() != null) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    offered.append(item.getSubMenu().getItem(j).getTitle()).append(' ');
                    if ("Update".contentEquals(item.getSubMenu().getItem(j).getTitle())) update = item.getSubMenu().getItem(j);
                }
            }
        }
        // After this check, MenuItemImpl.invoke runs the item's action as a tap would; the cast
        // relies on appcompat's menu implementation backing the PopupMenu.
        assertNotNull("Update is offered: " + offered, update);
        ((androidx.appcompat.view.menu.MenuItemImpl) update).invoke();
        app.settleNetwork(15000);
        // Choosing Update must have replaced the state form with a transition form.
        assertTrue(form() instanceof TransitionFormFragment);
    }

    /** Sends the queue the way the queue tab's button does: DelayedSubmitReceiver starts DelayedSubmitService. */
    private void sendQueue() {
        // The network is turned on before opening the hub. Tab 2 is the queue page, whose FAB
        // leads to DelayedSubmitService being started.
        network(true);
        TabbedOfflineFragment hub = openHub();
        OfflineQueue queueTab = tab(hub, 2, OfflineQueue.class);
        queueTab.getView().findViewById(R.id.fab_button).performClick();
        // Robolectric only records startService calls, so the recorded intent is taken here and
        // handed to a service built by the test.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the send service is started", started);
        DelayedSubmitService service = Robolectric.buildService(DelayedSubmitService.class, started).create().get();
        // onHandleIntent is called directly, so the sending runs on the test thread before the
        // assertions that follow.
        service.onHandleIntent(started);
        app.settleNetwork(5000);
    }

    private static int count(String command, List<String> requests) {
        // Lower-cases each request before matching, so the command must be given in lower case.
        // For example, "checkinitem" matches a request containing "Command=CheckInItem".
        int n = 0;
        for (String r : requests) if (r.toLowerCase().contains("command=" + command)) n++;
        return n;
    }

    private void runSync() {
        // The account uses the same name and type as the other tests' sync account.
        Account account = new Account("Offline mode sync", "com.fenmemex.sbmmobile.sync");
        // onPerformSync is called directly with a null provider client, so the sync runs on the
        // test thread without the sync framework.
        new SyncAdapter(RuntimeEnvironment.getApplication(), true)
                .onPerformSync(account, new Bundle(), SyncUtils.getContentAuthority(), null, new SyncResult());
        app.settleNetwork(3000);
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void hubShowsItsFourTabs() {
        TabbedOfflineFragment hub = openHub();
        TabLayout tabs = hub.getView().findViewById(R.id.tabs);
        // The hub has four tabs, Submit first and Settings last. The last one only has to yield
        // some fragment.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Submit", tabs.getTabAt(0).getText().toString());
        assertEquals("Settings", tabs.getTabAt(3).getText().toString());
        assertTrue(tab(hub, 3, Fragment.class) != null);
    }

    /** The list of the submit screen that has rows (its first tab with any), or null. */
    private ListView submitRows() {
        // The first CommonListFragment with a created view and a non-empty adapter wins. The view
        // check comes first because getListView throws IllegalStateException on a fragment without
        // its content view.
        for (Fragment f : content().getChildFragmentManager().getFragments()) {
            if (f instanceof CommonListFragment && f.getView() != null && list(f).getAdapter() != null && list(f).getAdapter().getCount() > 0) {
                return list(f);
            }
        }
        return null;
    }

    @Test
    public void submitFormStoredFromSubmitMenuOpensOfflineAndIsRemoved() {
        drawer("Submit");
        ListView rows = submitRows();
        assertNotNull("a submit list with rows\n" + AppDriver.viewTree(main()), rows);
        // A long-press on a submit row stores it offline, leaving exactly one entry in
        // JsonParser's offline submit list.
        longPress(rows, 0);
        assertEquals(1, com.fenmemex.mobilecore.client.JsonParser.getOfflineSubmitList().size());

        OfflineSubmitFragment submitTab = tab(openHub(), 0, OfflineSubmitFragment.class);
        ListView stored = list(submitTab);
        assertEquals(1, stored.getAdapter().getCount());
        // With the server stopped, the stored form can only have opened from local storage.
        server.stop();
        click(stored, 0);
        assertTrue("the stored submit form opens offline\n" + AppDriver.viewTree(main()),
                form() instanceof TransitionFormFragment && form().isOffline());
        main().getSupportFragmentManager().popBackStackImmediate();
        // After popping back to the hub, its tab is looked up again in case the fragment instance
        // changed. The row's info button removes the stored form.
        submitTab = tab((TabbedOfflineFragment) content(), 0, OfflineSubmitFragment.class);
        View remove = list(submitTab).getAdapter().getView(0, null, list(submitTab)).findViewById(R.id.info);
        remove.performClick();
        app.settleNetwork(2000);
        assertTrue(com.fenmemex.mobilecore.client.JsonParser.getOfflineSubmitList().isEmpty());
    }

    @Test
    public void itemsSavedFromListAreServedOffline() {
        saveTwoItemsFromList();
        OfflineItemsFragment itemsTab = tab(openHub(), 1, OfflineItemsFragment.class);
        ListView rows = list(itemsTab);
        assertEquals(2, rows.getAdapter().getCount());
        TextView label = itemsTab.getView().findViewById(R.id.last_synced_label);
        // The last-synced label becomes visible once items are stored.
        assertEquals(View.VISIBLE, label.getVisibility());
        // With the server stopped, the row must open an offline form showing the first five
        // characters of the stored title; titles under five characters would throw in substring.
        server.stop();
        click(rows, 0);
        assertTrue(form() != null && form().isOffline());
        assertNotNull("the stored item's title is shown\n" + AppDriver.viewTree(main()),
                AppDriver.findStartingWith(form().getView(), storedItems().get(0).title.substring(0, 5)));
    }

    @Test
    public void checkInOnNetworkFailureIsQueuedThenSentAndRemoved() {
        queueUpdateOfItem1();
        // Check-ins already made are counted first, so exactly one more is expected after sending.
        int before = count("checkinitem", server.requests());
        sendQueue();
        assertEquals(before + 1, count("checkinitem", server.requests()));
        assertTrue("a sent check-in leaves the queue", queue().isEmpty());
    }

    /** Queued offline, the send job waits for the network; when it runs, the server rejects the check-in. */
    @Test
    public void queuedCheckInRejectedByServerStaysWithItsError() {
        queueUpdateOfItem1();
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) main().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Queuing offline must leave a pending job for OfflineJobService that needs any network.
        assertTrue("the send job waits for the network", scheduler.getAllPendingJobs().stream().anyMatch(j ->
                j.getService().getClassName().equals(OfflineJobService.class.getName())
                        && j.getNetworkType() == android.app.job.JobInfo.NETWORK_TYPE_ANY));
        // Deleting item 1 on the server makes the later check-in fail.
        assertTrue(server.store().deleteItem(1));

        network(true);
        // Earlier recorded services are cleared, so the next started service is the one started by
        // onStartJob.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(OfflineJobService.class).create().get().onStartJob(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the job starts the send service", started);
        Robolectric.buildService(DelayedSubmitService.class, started).create().get().onHandleIntent(started);
        app.settleNetwork(3000);

        List<PendingForm> left = queue();
        // The rejected form stays queued in ERROR state, and its raw error text must contain "not
        // found".
        assertEquals(1, left.size());
        assertEquals(PendingForm.SyncState.ERROR, left.get(0).syncState);
        assertTrue(left.get(0).rawError, left.get(0).rawError.contains("not found"));
    }

    @Test
    public void syncAsksForModificationsAndDropsItemsDeletedOnServer() {
        saveTwoItemsFromList();
        OfflineItem gone = storedItems().get(0);
        // deleteItem returns true when it removed the item; the stored long recId is narrowed to
        // the store's int key.
        assertTrue(server.store().deleteItem((int) gone.recId));
        runSync();
        // One checkmodifications request covers both stored items, and the item deleted on the
        // server is dropped locally.
        assertEquals(1, count("checkmodifications", server.requests()));
        List<OfflineItem> left = storedItems();
        assertEquals(1, left.size());
        assertFalse(left.get(0).recId == gone.recId);
    }

    @Test
    public void syncFrequencyFromSettingsTab() {
        saveTwoItemsFromList(); // the sync account exists once something is stored
        PreferenceFragmentCompat prefs = tab(openHub(), 3, PreferenceFragmentCompat.class);
        ListPreference frequency = prefs.findPreference("sync_frequency");
        Account account = new Account("Offline mode sync", "com.fenmemex.sbmmobile.sync");
        String authority = SyncUtils.getContentAuthority();

        // "12" hours becomes a periodic sync of 12 * 3600 = 43200 seconds with automatic sync on.
        // "0" removes the periodic sync and turns automatic sync off.
        frequency.setValue("12");
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, authority);
        assertEquals(1, periodic.size());
        assertEquals(12 * 3600, periodic.get(0).period);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));

        frequency.setValue("0");
        assertTrue(ContentResolver.getPeriodicSyncs(account, authority).isEmpty());
        assertFalse(ContentResolver.getSyncAutomatically(account, authority));
    }

    // ------------------------------------------------------------------ stored items tab

    private static View row(ListView list, int position) {
        // A fresh row view, not the one on screen; clicks on it reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean listed(ListView list, String part) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on String.valueOf of each adapter item, so it depends on the item's toString
            // text.
            if (String.valueOf(list.getAdapter().getItem(i)).contains(part)) return true;
        }
        return false;
    }

    /**
     * Returns the first row whose item text equals the title of a stored item with that recId. The
     * database is queried anew for every row, and it fails when no row matches.
     */
    private int rowOf(ListView list, long recId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (OfflineItem stored : storedItems()) {
                if (stored.recId == recId && stored.title.equals(String.valueOf(list.getAdapter().getItem(i)))) return i;
            }
        }
        throw new AssertionError("no row of item " + recId);
    }

    /** The item as edited on the server by another user: a new title and a new modification time. */
    private void editOnServer(int recordId, String title) {
        // Edits the store's JSON in place. Adding 60 to lastModified makes the server copy newer
        // than the stored one. A missing "values" or "lastModified" becomes an AssertionError.
        JSONObject item = server.store().items.get(recordId);
        try {
            item.getJSONObject("values").put("TITLE", title);
            item.put("lastModified", item.getLong("lastModified") + 60);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void storedItemsFoundBySearchWithTheMatchMarked() {
        saveTwoItemsFromList();
        OfflineItemsFragment itemsTab = tab(openHub(), 1, OfflineItemsFragment.class);
        main().findViewById(R.id.search).performClick();
        AppDriver.idle();
        android.widget.SearchView search = AppDriver.find(main().getWindow().getDecorView(), android.widget.SearchView.class);
        assertNotNull(AppDriver.viewTree(main()), search);
        // the toolbar's expand does not reach a framework SearchView (not an appcompat CollapsibleActionView):
        // it shows its own search icon, which the user taps to type
        search.findViewById(search.getResources().getIdentifier("search_button", "id", "android")).performClick();
        AppDriver.idle();
        // These words are expected in exactly one of the two stored items; settle waits for the
        // filter to narrow the list to one row.
        String word = "Laptop does";
        search.setQuery(word, false);
        ListView rows = list(itemsTab);
        AppDriver.settle(5000, () -> rows.getAdapter().getCount() == 1);
        assertEquals("only the item with the words is listed", 1, rows.getAdapter().getCount());
        TextView description = row(rows, 0).findViewById(R.id.description);
        assertTrue(description.getText().toString(), description.getText().toString().contains(word));
        // Exactly one BackgroundColorSpan marks the matched words in the row's description.
        assertEquals(1, ((android.text.Spanned) description.getText()).getSpans(0, description.length(), android.text.style.BackgroundColorSpan.class).length);
    }

    @Test
    public void storedItemRefreshedFromItsRowThenDeleted() {
        saveTwoItemsFromList();
        OfflineItem first = storedItems().get(0);
        editOnServer((int) first.recId, "Edited on the server");
        ListView rows = list(tab(openHub(), 1, OfflineItemsFragment.class));
        // The favorite button on the item's row refreshes it from the server. The row index is
        // looked up anew each time, since a refresh can reorder the list.
        row(rows, rowOf(rows, first.recId)).findViewById(R.id.favorite).performClick();
        app.settleNetwork(15000);
        // The item is read back by its _id, so the check sees the database rather than the list's
        // copy.
        OfflineItem refreshed = CupboardDBHelper.getReadable().get(OfflineItem.class, first._id);
        assertTrue(refreshed.title, refreshed.title.contains("Edited on the server"));
        assertTrue("the list shows it", listed(rows, "Edited on the server"));

        // The info button deletes the stored item, leaving only the other one in both database and
        // list.
        row(rows, rowOf(rows, first.recId)).findViewById(R.id.info).performClick();
        app.settleNetwork(3000);
        assertEquals(1, storedItems().size());
        assertFalse(storedItems().get(0).recId == first.recId);
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void storedSubmitFormRefreshedFromItsRow() {
        drawer("Submit");
        ListView rows = submitRows();
        assertNotNull(rows);
        longPress(rows, 0);
        // Storing a submit form creates an OfflineTransition row.
        OfflineTransition stored = CupboardDBHelper.getReadable().query(OfflineTransition.class).get();
        assertNotNull(stored);
        int before = count("checkoutsubmit", server.requests());
        OfflineSubmitFragment submitTab = tab(openHub(), 0, OfflineSubmitFragment.class);
        String name = String.valueOf(list(submitTab).getAdapter().getItem(0));
        row(list(submitTab), 0).findViewById(R.id.favorite).performClick();
        app.settleNetwork(15000);
        // Refreshing from the row's favorite button costs one checkoutsubmit request, keeps a
        // single stored entry and shows the saved toast with the row's name.
        assertEquals(before + 1, count("checkoutsubmit", server.requests()));
        assertEquals(1, com.fenmemex.mobilecore.client.JsonParser.getOfflineSubmitList().size());
        assertEquals(String.format(main().getString(R.string.offline_submit_saved), name),
                String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the sync the system asked for, as the sync framework does: binds SyncService, starts its adapter, tells the end. */
    private void runRequestedSync(Account account) throws Exception {
        // Reads the extras ShadowContentResolver recorded for the requested sync.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, SyncUtils.getContentAuthority());
        android.os.IBinder binder = Robolectric.buildService(com.fenmemex.mobilecore.offline.sync.SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        // The latch is counted down by onFinished, which the adapter calls when its sync ends;
        // settle waits for it up to 20000.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the adapter takes calls from the system only
        // startSync is called through the ISyncAdapter binder interface, as the sync framework
        // does, with a context that ignores heartbeats.
        android.content.ISyncAdapter.Stub.asInterface(binder).startSync(new android.content.ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, SyncUtils.getContentAuthority(), account, status.syncExtras);
        AppDriver.settle(20000, () -> done.getCount() == 0);
        assertEquals("the sync ended", 0, done.getCount());
        // The calling uid is restored so later binder calls from the test no longer look like the
        // system's.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
        // Zero pending requests plus the notification tell the app's listeners that no sync is
        // running anymore.
        status.syncRequests = 0;
        ShadowSyncStatusContentResolver.notifySyncStatus(); // ended
        app.settleNetwork(3000);
    }

    /** Pulls the list down past the refresh distance, as a finger does. */
    private static void swipeDown(androidx.swiperefreshlayout.widget.SwipeRefreshLayout v) {
        // Down at y=5, then 20 moves each 60 px lower and 16 ms apart, up at y=1205 at t+400: a
        // pull of 1200 px. The 500 ms idle lets the spinner appear.
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, 1205, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // the pull shows the spinner; the layout tells its listener when the spinner's view animation ends,
        // which Robolectric's view animations never report (View.onAnimationEnd): the layout's own listener is called
        assertTrue("the pull shows the spinner", v.isRefreshing());
        try {
            // mListener is a private field of SwipeRefreshLayout; if it is absent, the reflection
            // failure becomes an AssertionError.
            java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void swipeOnStoredItemsSyncsThemAndStopsWhenDone() throws Exception {
        saveTwoItemsFromList();
        OfflineItem first = storedItems().get(0);
        editOnServer((int) first.recId, "Edited on the server");
        OfflineItemsFragment itemsTab = tab(openHub(), 1, OfflineItemsFragment.class);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = itemsTab.getView().findViewById(R.id.swipe_refresh_layout);
        swipeDown(swipe);
        Account account = new Account("Offline mode sync", "com.fenmemex.sbmmobile.sync");
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, SyncUtils.getContentAuthority());
        // A swipe must have requested exactly one manual sync from ContentResolver.
        assertTrue("the swipe asks the system for a sync", status != null && status.syncRequests == 1
                && status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        // Notifying before the sync runs lets the app see it as active, so the label reads "Sync
        // in progress" and the spinner keeps turning.
        ShadowSyncStatusContentResolver.notifySyncStatus(); // the system starts the sync
        TextView label = itemsTab.getView().findViewById(R.id.last_synced_label);
        assertEquals("Sync in progress", label.getText().toString());
        assertTrue(swipe.isRefreshing());

        runRequestedSync(account);
        // Once the sync ends, the spinner stops, the label shows the last sync time and the list
        // shows the server's new title.
        assertFalse(swipe.isRefreshing());
        assertTrue(label.getText().toString().startsWith("Last synced"));
        assertTrue("the list shows the new title", listed(list(itemsTab), "Edited on the server"));
    }

    // ------------------------------------------------------------------ queue

    /** Another user takes the item's lock on the server, so a check-in under the old lock is refused. */
    private void lockByOther(int recordId) {
        try {
            // JSONObject.put returns the object, so the new lock is built in one chained
            // expression and replaces the item's lock.
            server.store().items.get(recordId).put("lock", new JSONObject().put("lockId", 999).put("user", 2));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores two items, goes offline and opens item 1 from the offline items tab. */
    private void openStoredItemOneOffline() {
        saveTwoItemsFromList();
        network(false);
        ListView rows = list(tab(openHub(), 1, OfflineItemsFragment.class));
        // rowOf(rows, 1) needs item 1 among the two saved items, and the network is already cut
        // when the row is opened.
        click(rows, rowOf(rows, 1));
        assertTrue(form().isOffline());
    }

    /** Adds the note "Checked on site" to the open form from its menu, as the user does. */
    private void addNoteFromMenu() {
        // The menu action is sent to onOptionsItemSelected through a RoboMenuItem carrying
        // add_note, not by tapping the toolbar.
        form().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add_note));
        AppDriver.idle();
        AlertDialog note = shownAlert();
        ((TextView) note.findViewById(R.id.title)).setText("Checked on site");
        ((TextView) note.findViewById(R.id.editor)).setText("Replaced the cable");
        note.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog shownAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is an AlertDialog that is still showing.
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static String message(AlertDialog d) {
        TextView m = d.findViewById(android.R.id.message);
        // Returns "" when the dialog has no message view, so a later contains check fails with an
        // empty message instead of a NullPointerException.
        return m == null ? "" : m.getText().toString();
    }

    @Test
    public void rejectedQueuedFormReopensWithItsErrorThenIsDeleted() {
        queueUpdateOfItem1();
        // The other user's lock makes the queued check-in fail when sent.
        lockByOther(1);
        sendQueue();
        PendingForm failed = queue().get(0);
        assertEquals(PendingForm.SyncState.ERROR, failed.syncState);

        OfflineQueue queueTab = tab((TabbedOfflineFragment) content(), 2, OfflineQueue.class);
        click(list(queueTab), 0);
        assertTrue(AppDriver.viewTree(main()), form() instanceof TransitionFormFragment);
        // The reopened form carries the pending form's id in its "pendingFormId" argument and
        // shows the server's error on opening.
        assertEquals(failed._id.longValue(), form().getArguments().getLong("pendingFormId"));
        AlertDialog error = shownAlert();
        assertTrue(message(error), message(error).contains("Bob Stone"));
        error.dismiss();
        main().getSupportFragmentManager().popBackStackImmediate();
        AppDriver.idle();

        queueTab = tab((TabbedOfflineFragment) content(), 2, OfflineQueue.class);
        // After going back, the queue tab is looked up again, and its row's info button deletes
        // the failed form.
        row(list(queueTab), 0).findViewById(R.id.info).performClick();
        app.settleNetwork(3000);
        assertTrue(queue().isEmpty());
        assertEquals(0, list(queueTab).getAdapter().getCount());
    }

    @Test
    public void notificationsOfTwoFailedFormsOpenEachItsOwnForm() {
        queueUpdateOf(1);
        // queueUpdateOf cuts the network itself, so it is turned back on for the second form to
        // load online.
        network(true);
        queueUpdateOf(2);
        lockByOther(1);
        lockByOther(2);
        sendQueue();
        List<PendingForm> failed = queue();
        assertEquals(2, failed.size());
        android.app.NotificationManager nm = (android.app.NotificationManager) main().getSystemService(Context.NOTIFICATION_SERVICE);
        for (PendingForm f : failed) {
            assertEquals(PendingForm.SyncState.ERROR, f.syncState);
            // Each failed form's notification is keyed by the form's id.
            android.app.Notification n = shadowOf(nm).getNotification(f._id.intValue());
            assertNotNull("a notification for form " + f._id, n);
            // The notification's saved intent is delivered as a new intent to the activity, which
            // must open that form's own transition form with its error.
            app.main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
            app.settleNetwork(5000);
            assertTrue(form() instanceof TransitionFormFragment);
            assertEquals(f._id.longValue(), form().getArguments().getLong("pendingFormId"));
            shownAlert().dismiss();
        }
    }

    @Test
    public void offlineTransitionWithNoteIsSentByTheJobWhenTheNetworkReturns() {
        openStoredItemOneOffline();
        chooseUpdate();
        // Update is chosen while the stored item is open offline, and the form stays offline.
        assertTrue(form().isOffline());
        addNoteFromMenu();
        AppDriver.idle();
        ((TransitionFormFragment) form()).submit();
        app.settleNetwork(5000);
        PendingForm queued = queue().get(0);
        // The note becomes one pending attachment of the queued form.
        assertEquals(1, queued.getPendingAttachments().size());

        network(true);
        List<String> before = server.requests();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // onStartJob runs with null parameters, and the service it starts is run by hand as in
        // sendQueue.
        Robolectric.buildService(OfflineJobService.class).create().get().onStartJob(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the job starts the send service", started);
        Robolectric.buildService(DelayedSubmitService.class, started).create().get().onHandleIntent(started);
        app.settleNetwork(3000);

        // Only the requests made since the job ran; subList is a view of the server's list.
        List<String> sent = server.requests().subList(before.size(), server.requests().size());
        // check-out, the note, check-in, in that order (then the stored item is refreshed)
        assertTrue(sent.toString(), sent.get(0).toLowerCase().contains("command=checkoutitem") && !sent.get(0).contains("mobileOffline"));
        int upload = -1, checkin = -1;
        for (int i = 0; i < sent.size(); i++) {
            // Only the first StoreForm and first check-in count; upload > 0 also rules out the
            // upload being the first request.
            if (upload < 0 && sent.get(i).contains("StoreForm")) upload = i;
            if (checkin < 0 && sent.get(i).toLowerCase().contains("command=checkinitem")) checkin = i;
        }
        assertTrue(sent.toString(), upload > 0 && checkin > upload);
        assertEquals(sent.toString(), 1, count("checkinitem", sent));
        // The note text reached the server's item, the queue is empty, and the form's notification
        // now says it was submitted.
        assertTrue(server.store().items.get(1).toString().contains("Checked on site"));
        assertTrue("a sent form leaves the queue", queue().isEmpty());
        android.app.NotificationManager nm = (android.app.NotificationManager) main().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(queued._id.intValue());
        assertEquals(main().getString(R.string.submitted), n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        // The notification opens a VIEW intent whose data contains the record id 1.
        assertTrue(String.valueOf(opens.getData()), String.valueOf(opens.getData()).contains("1"));
    }

    @Test
    public void noteAddedOfflineToStoredItemStaysQueuedWhenItsUploadFailsAndIsSentNextPass() throws Exception {
        openStoredItemOneOffline();
        addNoteFromMenu();
        app.settleNetwork(5000);
        assertEquals(1, queue().size());
        // A note added to an offline item with no transition queues a form that holds only
        // attachments.
        assertTrue("only the note is queued", queue().get(0).isAttachmentsOnlyForm());
        main().getSupportFragmentManager().popBackStackImmediate();
        AppDriver.idle();

        // The item's JSON is kept before deletion so the same object can be put back later.
        JSONObject item = server.store().items.get(1);
        assertTrue(server.store().deleteItem(1)); // the server refuses the note: item not found
        sendQueue();
        List<PendingForm> left = queue();
        assertEquals("the form whose note was not uploaded stays queued", 1, left.size());
        // The failed upload leaves the form queued in ERROR state with its attachment still
        // pending.
        assertEquals(PendingForm.SyncState.ERROR, left.get(0).syncState);
        assertEquals(1, left.get(0).getPendingAttachments().size());

        // Restoring item 1 lets the next pass upload the note and empty the queue.
        server.store().items.put(1, item);
        sendQueue();
        assertTrue("the note is sent on the next pass", server.store().items.get(1).toString().contains("Checked on site"));
        assertTrue(queue().isEmpty());
    }

    // ------------------------------------------------------------------ sync settings

    @Test
    public void storeAttachmentsSettingStoresFilesOnTheNextSync() {
        saveTwoItemsFromList();
        // No attachment files are stored while the setting is off.
        assertEquals(0, CupboardDBHelper.getReadable().query(com.fenmemex.mobilecore.offline.db.SavedAttachmentFile.class).list().size());
        PreferenceFragmentCompat prefs = tab(openHub(), 3, PreferenceFragmentCompat.class);
        // Clicking the TwoStatePreference turns it on; the next sync then requests attachments and
        // stores their files.
        prefs.findPreference("sync_store_all_attachments").performClick();
        assertTrue(((androidx.preference.TwoStatePreference) prefs.findPreference("sync_store_all_attachments")).isChecked());
        runSync();
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.contains("AttachmentID=")));
        assertFalse(CupboardDBHelper.getReadable().query(com.fenmemex.mobilecore.offline.db.SavedAttachmentFile.class).list().isEmpty());
    }

    private boolean sendJobScheduled() {
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) main().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // True for any pending job for OfflineJobService, whatever its constraints.
        return scheduler.getAllPendingJobs().stream().anyMatch(j -> j.getService().getClassName().equals(OfflineJobService.class.getName()));
    }

    @Test
    public void outboxSentAutomaticallyOnlyWhenSet() {
        PreferenceFragmentCompat prefs = tab(openHub(), 3, PreferenceFragmentCompat.class);
        // The click is assumed to turn the setting off, which relies on it being on by default.
        prefs.findPreference("sync_outbox_automatically").performClick(); // off
        queueUpdateOfItem1();
        assertFalse("no send job while the setting is off", sendJobScheduled());
        network(true);
        // Moving to another screen means the hub, and its settings tab, are fetched again before
        // the setting is turned back on.
        drawer("Submit");
        prefs = tab(openHub(), 3, PreferenceFragmentCompat.class);
        prefs.findPreference("sync_outbox_automatically").performClick(); // on
        // Turning the setting on while a form is queued schedules the send job straight away.
        assertTrue(sendJobScheduled());
    }

}
