/*
 * Manages a single app-local sync account and content authority, both built from the app id, and
 * tells the platform when to run the sync adapter. The account is created only when saved offline
 * items exist. The periodic schedule comes from an hours preference, and the class also issues
 * manual expedited requests, reports status and cancels.
 */
package com.fenmemex.mobilecore.offline.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.offline.db.OfflineItem;

public class SyncUtils {

    /**
     * Seconds per hour, because addPeriodicSync takes its period in seconds.
     */
    private static final long HOUR = 60 * 60;
    private static final String ACCOUNT_TYPE_SUFFIX = ".sync";
    private static final String CONTENT_AUTHORITY_SUFFIX = ".sync.provider";
    private static final String DEFAULT_SYNC_FREQUENCY = "6";
    private static final String ACCOUNT_NAME = "Offline mode sync";

    private static Account getSyncAccount() {
        return new Account(ACCOUNT_NAME, getAccountType());
    }

    public static void createSyncAccountIfNeeded(Context context) {
        if (OfflineItem.hasSavedItems()) {
            createSyncAccount(context);
        }
    }

    public static void createSyncAccount(Context context) {
        Account newAccount = getSyncAccount();

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Setup runs only when the account is newly added; later schedule changes go through the
        // public updatePeriodicSync.
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            ContentResolver.setIsSyncable(newAccount, getContentAuthority(), 1);
            ContentResolver.setSyncAutomatically(newAccount, getContentAuthority(), true);
            updatePeriodicSync(context, newAccount);
        }
    }

    public static void updatePeriodicSync(Context context) {
        updatePeriodicSync(context, getSyncAccount());
    }

    private static void updatePeriodicSync(Context context, Account account) {
        long syncFrequency = getSyncFrequency(context);
        // A zero frequency turns off both the periodic schedule and automatic sync.
        if (syncFrequency == 0) {
            ContentResolver.removePeriodicSync(account, getContentAuthority(), new Bundle());
            ContentResolver.setSyncAutomatically(account, getContentAuthority(), false);
        } else {
            ContentResolver.addPeriodicSync(account, getContentAuthority(), new Bundle(), syncFrequency);
            ContentResolver.setSyncAutomatically(account, getContentAuthority(), true);
        }
    }

    static long getSyncFrequency(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The preference holds hours as a string; the default "6" gives 6 * 3600 = 21600 seconds.
        return Long.valueOf(prefs.getString("sync_frequency", DEFAULT_SYNC_FREQUENCY)) * HOUR;
    }

    public static void requestSync() {
        Bundle settingsBundle = new Bundle();
        // Manual and expedited flags ask the platform to run this sync now instead of waiting for
        // its schedule.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getSyncAccount(), getContentAuthority(), settingsBundle);
    }

    public static boolean isRefreshing() {
        Account account = getSyncAccount();
        boolean isSync = ContentResolver.isSyncActive(account, getContentAuthority());
        boolean isPending = ContentResolver.isSyncPending(account, getContentAuthority());
        // A queued but not yet started sync also counts as refreshing.
        return isSync || isPending;
    }

    public static void cancelSync() {
        ContentResolver.cancelSync(getSyncAccount(), getContentAuthority());
    }

    public static String getContentAuthority() {
        // Authority and account type share the app id prefix, so every app using this code gets
        // its own sync account.
        return RunningApp.getNavigationHelper().getAppId() + CONTENT_AUTHORITY_SUFFIX;
    }

    private static String getAccountType() {
        return RunningApp.getNavigationHelper().getAppId() + ACCOUNT_TYPE_SUFFIX;
    }
}
