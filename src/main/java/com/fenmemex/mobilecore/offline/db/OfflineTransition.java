/*
 * A stored workflow transition for an OfflineItem, with its URL, form JSON and cached action
 * lists. Most lookups use a projection without storedFormJson, so instances they return have that
 * field null. Removing a transition cascades to its saved responses and, once no transition of the
 * same project remains, to that project's dependencies and searchable selections.
 */
package com.fenmemex.mobilecore.offline.db;

import android.database.sqlite.SQLiteDatabase;

import com.fenmemex.mobilecore.client.UrlParser;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class OfflineTransition extends CupboardObject {
	
	public String url;
	public String storedFormJson;
	public OfflineItem offlineItem;
	public long transId;
    public String listJson = null;
    public String allowedActionsUrl = null;
    public String allowedActions = null;
	
	public OfflineTransition() {}
	
	public OfflineTransition(String url, String storedFormJson, OfflineItem offlineItem, long transId) {
		
		this.url = url;
		this.storedFormJson = storedFormJson;
		this.offlineItem = offlineItem;
		this.transId = transId;
		
	}
	
	/**
	 * The row is deleted before the check, so this transition does not count. Example: url
	 * "...projectId=5&..." gives projectId "5", and the data is dropped only when no other url
	 * matches "%projectId=5&%".
	 */
	@Override
	public void remove(SQLiteDatabase db) {
		SavedResponse.removeAll(db, this);
		super.remove(db);
        String projectId = getProjectId();
        if (findWithoutFormJson(db, projectId) == null) {
            PossibleDependency.removeAll(db, projectId);
            SearchableSelections.removeAll(db, projectId);
        }
	}

	/**
	 * Two-step lookup: first the OfflineItem for the table and record, then the transition linked
	 * to that item's _id with the given transId.
	 */
	public static OfflineTransition find(long tableId, long recId, long transId) {
        OfflineItem offlineItem = OfflineItem.find(tableId, recId);
        if (offlineItem != null) {
            return RetryKt.safeGet(CupboardDBHelper.getReadable().query(OfflineTransition.class)
                    .withSelection("offlineItem = ? AND transId = ?",
                            "" + offlineItem._id, "" + transId), OfflineTransition.class);
        }
        return null;
	}

    /**
     * The pattern needs "&" after the value, so a URL whose last parameter is projectId does not
     * match.
     */
    public static OfflineTransition findWithoutFormJson(SQLiteDatabase db, String projectId) {
        return getQueryBuilderWithoutFormJson(db)
            .withSelection("url like ? ", "%projectId=" + projectId + "&%").get();
    }

    public static OfflineTransition findByUrlWithoutFormJson(SQLiteDatabase db, String url) {
        return getQueryBuilderWithoutFormJson(db)
            .withSelection("url = ?", url).get();
    }

    /**
     * Each match is removed through its own remove, so the per-transition cleanup runs for every
     * row.
     */
    public static void removeAll(SQLiteDatabase db, Long offlineItemId) {
        List<OfflineTransition> transitions =
            getQueryBuilderWithoutFormJson(db).withSelection("offlineItem = " + offlineItemId).list();
        for (OfflineTransition transition : transitions) {
            transition.remove(db);
        }
    }

    /**
     * Leaves out storedFormJson so that listing rows does not load the large form JSON.
     */
    public static DatabaseCompartment.QueryBuilder<OfflineTransition> getQueryBuilderWithoutFormJson(SQLiteDatabase db) {
        return CupboardFactory.cupboard().withDatabase(db).query(OfflineTransition.class)
            .withProjection(
                "_id",
                "url",
                "listJson",
                "allowedActionsUrl",
                "allowedActions",
                "transId",
                "offlineItem"
            );
    }

    private String getProjectId() {
        return UrlParser.getParam(url, "projectId");
    }

    /**
     * Only storedFormJson is projected, so every other field of the result, _id included, is left
     * unset.
     */
    public static OfflineTransition findByUrl(DatabaseCompartment db, String url) {
        return RetryKt.safeGet(db.query(OfflineTransition.class).withProjection("storedFormJson")
                .withSelection("url = ?", url), OfflineTransition.class);
    }
}
