package com.fenmemex.mobilecore.offline;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test stand-in for the system's sync status listeners, which Robolectric's ContentResolver lacks (the content
 * service is null there): keeps the observers the app registers and tells them of a change on demand, the way
 * the system does when a sync starts or ends. Use with {@code @Config(shadows = ShadowSyncStatusContentResolver.class)}.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {

    private static final Map<Object, SyncStatusObserver> observers = new LinkedHashMap<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Object handle = new Object();
        observers.put(handle, callback);
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    /** No sync waits in a queue here: a requested sync counts as running (ShadowContentResolver.isSyncActive). */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }

    /** Tells every registered observer that the sync state changed. */
    public static void notifySyncStatus() {
        for (SyncStatusObserver o : observers.values().toArray(new SyncStatusObserver[0])) {
            o.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }

    public static void reset() {
        observers.clear();
    }
}
