/*
 * Answers app requests from the local database instead of the network, through one instance
 * created on first use. requestText tries, in order: allowedActions from a transition matched on
 * allowedActionsUrl (only for urls containing "getactions"), then a transition's stored form JSON,
 * then an offline item's stored form JSON. requestTmtrackText returns a SavedResponse matched on
 * the formatted request. A miss in either method is logged and returns an empty string.
 */
package com.fenmemex.mobilecore.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.OfflineTransition;
import com.fenmemex.mobilecore.offline.db.SavedResponse;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

/**
 * Net interact that answers requests from locally stored data.
 */
public class StoredNetInteract extends NetInteract {

    private static StoredNetInteract storedInstance;

    /**
     * The instance is built from the application context returned by RunningApp.getContext.
     */
    public static StoredNetInteract getInstance() {
        if (storedInstance == null) {
            storedInstance = new StoredNetInteract(RunningApp.getContext());
        }
        return storedInstance;
    }

    protected StoredNetInteract(Context context) {
        super(context);
    }

    @Override
    public String requestText(String originalUrl, AuthType authType) {
        // The auth type is ignored because no request leaves the device.
        return requestText(originalUrl);
    }

    /**
     * Looks up the stored answer for the url among offline transitions and offline items.
     */
    public String requestText(String originalUrl) {
        // A null or empty url returns at once, without querying the database.
        if (TextUtils.isEmpty(originalUrl)) {
            return "";
        }
        DatabaseCompartment db = CupboardDBHelper.getReadable();
        // Only the allowedActions column is loaded. If no transition matches, the lookup goes on
        // to the general url searches below.
        if (originalUrl != null && originalUrl.contains("getactions")) {
            OfflineTransition transition = db
                    .query(OfflineTransition.class).withProjection("allowedActions").withSelection(
                            "allowedActionsUrl = ?", originalUrl).get();
            if (transition != null) {
                return transition.allowedActions;
            }
        }
        OfflineTransition transition = OfflineTransition.findByUrl(db, originalUrl);
        if (transition != null) {
            return transition.storedFormJson;
        }
        OfflineItem offlineItem = db.query(OfflineItem.class).withSelection(
                "url = ?", originalUrl).get();
        if (offlineItem != null) {
            return offlineItem.storedFormJson;
        }
        Log.d("StoredNetInteract", "not found: " + originalUrl);
        return "";
    }

    @Override
    public String requestTmtrackText(RequestParams url, AuthType authType) {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        // The lookup needs an exact match, so url.format() must give the same string that was
        // stored as the SavedResponse url.
        SavedResponse savedResponse = CupboardFactory.cupboard().withDatabase(db)
                .query(SavedResponse.class).withSelection("url = ?", url.format()).get();
        if (savedResponse == null) {
            Log.d("StoredNetInteract", "not found: " + url.format());
            return "";
        }
        return savedResponse.response;
    }
}
