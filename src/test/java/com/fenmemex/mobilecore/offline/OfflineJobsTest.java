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

    private StandInServer server;
    private AppDriver app;

    @Before
    public void logIn() {
        server = StandInServer.start(0);
        app = new AppDriver(server).logInAs("user1", "1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity main() {
        return app.main.get();
    }

    private Fragment content() {
        return main().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Taps the drawer entry with the given text. */
    private void drawer(String text) {
        ListView list = main().findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                app.settleNetwork(10000);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + text + "\n" + AppDriver.viewTree(main()));
    }

    static View find(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), start);
                if (f != null) return f;
            }
        }
        return null;
    }

    private TabbedOfflineFragment openHub() {
        drawer("Offline");
        assertTrue(AppDriver.viewTree(main()), content() instanceof TabbedOfflineFragment);
        return (TabbedOfflineFragment) content();
    }

    // ------------------------------------------------------------------ driving helpers

    private <T extends Fragment> T tab(TabbedOfflineFragment hub, int index, Class<T> type) {
        ViewPager pager = hub.getView().findViewById(R.id.pager);
        pager.setCurrentItem(index);
        AppDriver.settle(5000, () -> {
            for (Fragment f : hub.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) return !(f instanceof ListFragment) || ((ListFragment) f).getListAdapter() != null;
            }
            return false;
        });
        for (Fragment f : hub.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static ListView list(Fragment f) {
        return ((ListFragment) f).getListView();
    }

    private void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        app.settleNetwork(15000);
    }

    private void longPress(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        app.settleNetwork(15000);
    }

    private FormFragment form() {
        return (FormFragment) main().getSupportFragmentManager().findFragmentByTag("form");
    }

    private static List<OfflineItem> storedItems() {
        return CupboardDBHelper.getReadable().query(OfflineItem.class).list();
    }

    private static List<PendingForm> queue() {
        return CupboardDBHelper.getReadable().query(PendingForm.class).list();
    }

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        else shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Opens the report listing All Issues and saves its first two rows for offline use (long-press, tap, Save). */
    private void saveTwoItemsFromList() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?ReportPage&template=reports/jsonlist&ReportId=1");
        assertTrue(AppDriver.viewTree(main()), content() instanceof SimpleListReportFragment);
        ListView rows = list(content());
        longPress(rows, 0);
        click(rows, 1);
        View save = main().getWindow().getDecorView().findViewById(R.id.save);
        assertNotNull("the action mode offers Save\n" + AppDriver.viewTree(main()), save);
        save.performClick();
        app.settleNetwork(20000);
        assertEquals(2, storedItems().size());
    }

    /** Opens item 1's Update transition from the state form's transition menu, with the network cut, and submits it. */
    private void queueUpdateOfItem1() {
        app.openLink(server.url() + "/tmtrack/tmtrack.dll?IssuePage&Template=view&TableId=1000&RecordId=1");
        assertNotNull("the form is open", form());
        // the FAB's transition menu (an androidx PopupMenu, which Robolectric does not track): the same items, then Update
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(main(), form().getView());
        try {
            java.lang.reflect.Method add = com.fenmemex.mobilecore.form.StateFormFragment.class.getDeclaredMethod("addTransitionsToMenu", android.view.Menu.class);
            add.setAccessible(true);
            add.invoke(form(), popup.getMenu());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        android.view.MenuItem update = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if ("Update".contentEquals(popup.getMenu().getItem(i).getTitle())) update = popup.getMenu().getItem(i);
        }
        assertNotNull("Update is offered", update);
        ((androidx.appcompat.view.menu.MenuItemImpl) update).invoke();
        app.settleNetwork(15000);
        assertTrue(form() instanceof TransitionFormFragment);
        network(false);
        ((TransitionFormFragment) form()).submit();
        AppDriver.settle(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick(); // save and close
        AppDriver.idle();
        assertEquals(1, queue().size());
    }

    /** Sends the queue the way the queue tab's button does: DelayedSubmitReceiver starts DelayedSubmitService. */
    private void sendQueue() {
        network(true);
        TabbedOfflineFragment hub = openHub();
        OfflineQueue queueTab = tab(hub, 2, OfflineQueue.class);
        queueTab.getView().findViewById(R.id.fab_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the send service is started", started);
        DelayedSubmitService service = Robolectric.buildService(DelayedSubmitService.class, started).create().get();
        service.onHandleIntent(started);
        app.settleNetwork(5000);
    }

    private static int count(String command, List<String> requests) {
        int n = 0;
        for (String r : requests) if (r.toLowerCase().contains("command=" + command)) n++;
        return n;
    }

    private void runSync() {
        Account account = new Account("Offline mode sync", "com.fenmemex.sbmmobile.sync");
        new SyncAdapter(RuntimeEnvironment.getApplication(), true)
                .onPerformSync(account, new Bundle(), SyncUtils.getContentAuthority(), null, new SyncResult());
        app.settleNetwork(3000);
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void hubShowsItsFourTabs() {
        TabbedOfflineFragment hub = openHub();
        TabLayout tabs = hub.getView().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Submit", tabs.getTabAt(0).getText().toString());
        assertEquals("Settings", tabs.getTabAt(3).getText().toString());
        assertTrue(tab(hub, 3, Fragment.class) != null);
    }

    @Test
    public void submitFormStoredFromSubmitMenuOpensOfflineAndIsRemoved() {
        drawer("Submit");
        ListView rows = null;
        for (Fragment f : content().getChildFragmentManager().getFragments()) {
            if (f instanceof CommonListFragment && f.getView() != null && list(f).getAdapter() != null && list(f).getAdapter().getCount() > 0) {
                rows = list(f);
                break;
            }
        }
        assertNotNull("a submit list with rows\n" + AppDriver.viewTree(main()), rows);
        longPress(rows, 0);
        assertEquals(1, com.fenmemex.mobilecore.client.JsonParser.getOfflineSubmitList().size());

        OfflineSubmitFragment submitTab = tab(openHub(), 0, OfflineSubmitFragment.class);
        ListView stored = list(submitTab);
        assertEquals(1, stored.getAdapter().getCount());
        server.stop();
        click(stored, 0);
        assertTrue("the stored submit form opens offline\n" + AppDriver.viewTree(main()),
                form() instanceof TransitionFormFragment && form().isOffline());
        main().getSupportFragmentManager().popBackStackImmediate();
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
        assertEquals(View.VISIBLE, label.getVisibility());
        server.stop();
        click(rows, 0);
        assertTrue(form() != null && form().isOffline());
        assertNotNull("the stored item's title is shown\n" + AppDriver.viewTree(main()),
                find(form().getView(), storedItems().get(0).title.substring(0, 5)));
    }

    @Test
    public void checkInOnNetworkFailureIsQueuedThenSentAndRemoved() {
        queueUpdateOfItem1();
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
        assertTrue("the send job waits for the network", scheduler.getAllPendingJobs().stream().anyMatch(j ->
                j.getService().getClassName().equals(OfflineJobService.class.getName())
                        && j.getNetworkType() == android.app.job.JobInfo.NETWORK_TYPE_ANY));
        assertTrue(server.store().deleteItem(1));

        network(true);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(OfflineJobService.class).create().get().onStartJob(null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the job starts the send service", started);
        Robolectric.buildService(DelayedSubmitService.class, started).create().get().onHandleIntent(started);
        app.settleNetwork(3000);

        List<PendingForm> left = queue();
        assertEquals(1, left.size());
        assertEquals(PendingForm.SyncState.ERROR, left.get(0).syncState);
        assertTrue(left.get(0).rawError, left.get(0).rawError.contains("not found"));
    }

    @Test
    public void syncAsksForModificationsAndDropsItemsDeletedOnServer() {
        saveTwoItemsFromList();
        OfflineItem gone = storedItems().get(0);
        assertTrue(server.store().deleteItem((int) gone.recId));
        runSync();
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

        frequency.setValue("12");
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, authority);
        assertEquals(1, periodic.size());
        assertEquals(12 * 3600, periodic.get(0).period);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));

        frequency.setValue("0");
        assertTrue(ContentResolver.getPeriodicSyncs(account, authority).isEmpty());
        assertFalse(ContentResolver.getSyncAutomatically(account, authority));
    }

    /** OCR languages from the settings: the list comes from the languages address the setting names (the stand-in). */
    @Test
    public void ocrLanguagesListedFromSettings() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(main()).edit()
                .putString("ocr_languages_url", server.url() + "/ocr/languages").commit();
        drawer("Settings");
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) content();
        settings.findPreference("text_scanner_languages").performClick();
        app.settleNetwork(5000);
        Fragment languages = main().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(languages), languages instanceof com.fenmemex.mobilecore.ocr.LanguagesFragment);
        androidx.recyclerview.widget.RecyclerView list = find(languages.getView(), androidx.recyclerview.widget.RecyclerView.class);
        AppDriver.settle(5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/ocr/languages")));
        assertNotNull("English is offered\n" + AppDriver.viewTree(main()), find(main().getWindow().getDecorView(), "English"));
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }
}
