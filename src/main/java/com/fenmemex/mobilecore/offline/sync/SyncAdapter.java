/*
 * Synchronises stored offline items, either as the platform sync adapter over all of them or for
 * one item on demand. It posts each item's table id, record id and last-modified date to the
 * server's checkmodifications command and maps the answer back to stored items as modified,
 * deleted or unmodified. It then walks the items: unmodified ones are re-stamped or refreshed
 * after an error, deleted ones are removed, and all others are refreshed through FormSaver with
 * one dependencies cache shared across the run. Cancellation is a flag set by onSyncCanceled and
 * consumed by checkCanceled before each item.
 */
package com.fenmemex.mobilecore.offline.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.JsonAnswerException;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.form.FormSaver;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter implements Cancelable {

    public static final String TAG = "SyncAdapter";
    ContentResolver contentResolver;
    /**
     * Written by onSyncCanceled and read by the loop running onPerformSync, hence volatile.
     */
    private volatile boolean isCanceled = false;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        contentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "onPerformSync: start");
        // Clears a cancel left over from an earlier run so it cannot stop this one.
        isCanceled = false;
        // Returns before opening the database, since the modification check needs an authenticated
        // request.
        if (!NetInteract.getInstance().isLogedIn()) {
            Log.i(TAG, "onPerformSync: canceled (not logged in)");
            return;
        }
        final SQLiteDatabase dbInstance = CupboardDBHelper.getWritableDBInstance();
        final List<OfflineItem> itemsList = CupboardFactory.cupboard().withDatabase(dbInstance).query(OfflineItem.class).list();
        if (itemsList == null || itemsList.isEmpty()) {
            Log.i(TAG, "onPerformSync: canceled (nothing to sync)");
            return;
        }
        syncItems(dbInstance, itemsList, this);
        Log.i(TAG, "onPerformSync: end");
    }

    public static void syncItem(OfflineItem offlineItem) {
        SQLiteDatabase dbInstance = CupboardDBHelper.getWritableDBInstance();
        List<OfflineItem> list = new ArrayList<>();
        list.add(offlineItem);
        // On-demand sync of one item supplies a canceller that never stops.
        syncItems(dbInstance, list, new Cancelable() {
            @Override
            public boolean checkCanceled() {
                return false;
            }
        });
    }

    private static void syncItems(SQLiteDatabase dbInstance, List<OfflineItem> itemsList, Cancelable cancelable) {
        final ModificationsInfo modificationsInfo = checkModifications(itemsList);
        // Continues when the server named any item, or when every item has a zero last-modified
        // date. For example, an empty answer with dates 0 and 1200 stops the sync, while dates 0
        // and 0 refresh both items through the final else branch.
        if (modificationsInfo.isEmpty() && !nonEmptyListWithNoModifiedDate(itemsList)) {
            Log.i(TAG, "onPerformSync: canceled (failed checkModifications)");
            return;
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext());
        // Read once per run, so a changed setting applies from the next sync.
        final boolean needAutoSaveAttachment = sharedPreferences.getBoolean("sync_store_all_attachments", false);

        // One instance is passed to every refreshItem call in this run so they share saved
        // dependencies.
        final FormSaver.SavedDependencies dependencies = new FormSaver.SavedDependencies();
        for (OfflineItem itemData : itemsList) {
            if (cancelable.checkCanceled()) {
                Log.i(TAG, "syncItems: canceled");
                return;
            }
            // Membership relies on OfflineItem equality; the list's copy is passed on because it
            // carries the projectId taken from the server answer.
            if (modificationsInfo.unModifiedList.contains(itemData)) {
                updatedNotModifiedItem(get(modificationsInfo.unModifiedList, itemData), needAutoSaveAttachment);
            } else if (modificationsInfo.deletedList.contains(itemData)) {
                itemData.remove(dbInstance);
            } else if (modificationsInfo.modifiedList.contains(itemData)) {
                FormSaver.refreshItem(get(modificationsInfo.modifiedList, itemData), dependencies);
            } else {
                FormSaver.refreshItem(itemData, dependencies);
            }
        }
    }

    private static boolean nonEmptyListWithNoModifiedDate(List<OfflineItem> itemsList) {
        for (OfflineItem item : itemsList) {
            final long lastModifiedDate;
            try {
                // A single unparsable item makes the whole check false.
                lastModifiedDate = JsonFormParser.parseLastModified(item.storedFormJson);
            } catch (JSONException | JsonAnswerException e) {
                Log.i(TAG, "nonEmptyListWithNoModifiedDate", e);
                return false;
            }
            if (lastModifiedDate != 0) {
                return false;
            }
        }
        // An empty list gives false, so the bypass never applies to nothing.
        return !itemsList.isEmpty();
    }

    private static OfflineItem get(List<OfflineItem> list, OfflineItem item) {
        // Precondition: item is in list, which every caller checks with contains first; otherwise
        // indexOf returns -1 and get throws.
        return list.get(list.indexOf(item));
    }

    private static void updatedNotModifiedItem(OfflineItem currentItem, boolean needAutoSaveAttachment) {
        if (needAutoSaveAttachment) {
            FormSaver.saveAllAttachmentsIfNeeded(currentItem);
        }
        // Items in the error state get a full refresh; the rest only get the current time and the
        // WAITING state.
        if (currentItem.syncState == PendingForm.SyncState.ERROR) {
            FormSaver.refreshItem(currentItem);
        } else {
            currentItem.lastUpdated = new Date();
            currentItem.updateSyncState(PendingForm.SyncState.WAITING);
        }
    }


    protected static ModificationsInfo checkModifications(List<OfflineItem> list) {
        final String postData = prepareCheckBody(list);
        // prepareCheckBody returns null when any item's date cannot be parsed; then an empty
        // result is returned without a network call.
        if (postData != null) {
            final RequestParams params = new RequestParams()
                    .setParameter("JSONPage", null)
                    .setParameter("Command", "checkmodifications");
            final String modifications = NetInteract.getInstance().requestTmtrackText(params, postData, NetInteract.AuthType.SSO);
            return parseModifications(modifications);
        } else {
            return new ModificationsInfo();
        }
    }

    private static ModificationsInfo parseModifications(String text) {
        ModificationsInfo modificationsInfo = new ModificationsInfo();
        // An empty or missing answer yields three empty lists, which stops syncItems unless no
        // item has a modified date.
        if (TextUtils.isEmpty(text)) {
            return modificationsInfo;
        }
        Log.d(TAG, "checkmodifications: " + text);
        try {
            final JSONObject jsonObject = new JSONObject(text);
            // If parsing throws partway, lists assigned before the failure stay filled and are
            // still used.
            modificationsInfo.modifiedList = getItemsModifications(jsonObject, "items");
            modificationsInfo.deletedList = getItemsModifications(jsonObject, "deletedItems");
            modificationsInfo.unModifiedList = getItemsModifications(jsonObject, "unmodifiedItems");
            // A server error object is only logged; lists already parsed are still returned.
            final JSONObject jsonError = jsonObject.optJSONObject("error");
            if (jsonError != null) {
                Log.e(TAG, "checkmodifications error: " + jsonError);
            }
        } catch (JSONException e) {
            Log.e(TAG, "checkmodifications:", e);
        }
        return modificationsInfo;
    }

    private static List<OfflineItem> getItemsModifications(JSONObject jsonObject, String arrayName) throws JSONException {
        List<OfflineItem> resultList = new ArrayList<>();
        final JSONArray items = jsonObject.optJSONArray(arrayName);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                // Missing keys read as 0, and entries matching no stored item are dropped
                // silently.
                final OfflineItem foundItem = OfflineItem.find(item.optLong("tableId"), item.optLong("recordId"));
                if (foundItem != null) {
                    // Takes the server's projectId, keeping the stored one when the key is absent.
                    foundItem.projectId = item.optLong("projectId", foundItem.projectId);
                    resultList.add(foundItem);
                }
            }
        }
        return resultList;
    }

    protected static String prepareCheckBody(List<OfflineItem> list) {
        String postData = null;
        try {
            final JSONArray arrayItems = new JSONArray();
            for (OfflineItem item : list) {
                final long lastModifiedDate = JsonFormParser.parseLastModified(item.storedFormJson);
                // Builds an entry like {"tableId":12,"recordId":40,"LASTMODIFIEDDATE":0} inside
                // {"items":[...]}.
                final JSONObject jsonItem = new JSONObject().put("tableId", item.tableId).put("recordId", item.recId).put("LASTMODIFIEDDATE", lastModifiedDate);
                arrayItems.put(jsonItem);
            }
            postData = new JSONObject().put("items", arrayItems).toString();
        } catch (JSONException | JsonAnswerException e) {
            Log.e(TAG, "onPerformSync:", e);
        }
        return postData;
    }

    @Override
    public void onSyncCanceled() {
        isCanceled = true;
    }

    @Override
    public boolean checkCanceled() {
        if (isCanceled) {
            // Reading the flag clears it, so one cancel stops exactly one check.
            isCanceled = false;
            return true;
        }
        return false;
    }

    /**
     * Three lists of stored items the server reported as changed, deleted or unchanged; each
     * starts empty so callers never see null.
     */
    private static class ModificationsInfo {
        public List<OfflineItem> modifiedList = new ArrayList<>();
        public List<OfflineItem> deletedList = new ArrayList<>();
        public List<OfflineItem> unModifiedList = new ArrayList<>();

        public boolean isEmpty() {
            return modifiedList.isEmpty() && deletedList.isEmpty() && unModifiedList.isEmpty();
        }


    }
}
