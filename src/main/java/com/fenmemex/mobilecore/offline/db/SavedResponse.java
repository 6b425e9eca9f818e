/*
 * Holds a cached response body for a url, grouped under the id of a parent offline transition,
 * with a bulk delete per parent.
 */
package com.fenmemex.mobilecore.offline.db;

import android.database.sqlite.SQLiteDatabase;

import nl.qbusict.cupboard.CupboardFactory;

public class SavedResponse {
    public Long _id;
    public String url;
    public String response;
    public Long parentId;

    public SavedResponse() {
    }

    public SavedResponse(String url, String response, Long parentId) {
        this.url = url;
        this.response = response;
        this.parentId = parentId;
    }

    public static void removeAll(SQLiteDatabase sqLiteDatabase, OfflineTransition offlineTransition) {
        // The parent id is concatenated into the selection; a null _id gives "parentId = null",
        // which in SQL matches no row.
        CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(SavedResponse.class, "parentId = " + offlineTransition._id);
    }
}
