/*
 * A locally saved record, keyed by table id and record id, with its form JSON and sync state.
 * Changes are written through Cupboard and then announced on URI so observers can reload. Removing
 * an item also deletes its attachment files and all of its transitions before its own row.
 */
package com.fenmemex.mobilecore.offline.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.fenmemex.mobilecore.offline.sync.SyncUtils;

import java.util.Date;

import nl.qbusict.cupboard.CupboardFactory;

public class OfflineItem extends CupboardObject {
	
	public static final Uri URI = Uri.parse("content://" + SyncUtils.getContentAuthority() + "/offlineitem");
	
	public String url;
	public String storedFormJson;
	public Date lastUpdated;
	public long tableId;
	public long recId;
	public long projectId;
	public boolean active;
	public String searchableText;
	public String mailto;
	public String title;
    public PendingForm.SyncState syncState;

	public OfflineItem() {}
	
	public OfflineItem(String url, String storedFormJson) {
		
		this.url = url;
		this.storedFormJson = storedFormJson;
        syncState = PendingForm.SyncState.WAITING;
		
	}

    /**
     * get() returns the first matching row or null, so any single stored item makes this true.
     */
    public static boolean hasSavedItems() {
        SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();
        return CupboardFactory.cupboard().withDatabase(db).query(OfflineItem.class).get() != null;
    }

    public void updateSyncState(PendingForm.SyncState syncState) {
        this.syncState = syncState;
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        CupboardFactory.cupboard().withDatabase(db).put(this);
        notifyChange();
        // The log labels every state other than IN_PROGRESS as WAITING, including ERROR.
        Log.d("OfflineItem", _id + " update  state " +
            (this.syncState == PendingForm.SyncState.IN_PROGRESS ? "IN_PROGRESS" : "WAITING"));
    }

    @Override
    protected Uri getBaseNotificationUri() {
        return URI;
    }

    /**
     * Re-reads this row by _id to pick up state written elsewhere, and falls back to the current
     * instance when the row no longer exists.
     */
    public OfflineItem refresh() {
        SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();
        OfflineItem refresh = CupboardFactory.cupboard().withDatabase(db).get(this);
        if (refresh != null) {
            Log.d("OfflineItem", refresh._id + " refresh state " +
                    (refresh.syncState == PendingForm.SyncState.IN_PROGRESS ? "IN_PROGRESS" : "WAITING"));
            return refresh;
        }
        return this;
    }

    /**
     * Numbers become string selection arguments, e.g. tableId 12 and recId 7 bind as "12" and "7".
     */
    public static OfflineItem find(long tableId, long recId) {
        return find("" + tableId, "" + recId);
    }

	public static OfflineItem find(String tableId, String recId) {
		return CupboardDBHelper.getReadable().query(OfflineItem.class).withSelection("tableId = ? and recId = ?",
                tableId, recId).get();
	}

    /**
     * Attachment files and transitions that point at this item go first, and the item's own row is
     * deleted last.
     */
    @Override
    public void remove(SQLiteDatabase db) {
        SavedAttachmentFile.removeAll(this);
        removeTransitions(db);
        super.remove(db);
    }

    public void removeTransitions(SQLiteDatabase db) {
        OfflineTransition.removeAll(db, _id);
    }

	@Override
	public int hashCode() {
		// An unsaved item falls back to identity hashing, and equality only holds when both items
		// share a non-null _id.
		return (_id == null) ? super.hashCode() : _id.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof OfflineItem)) return false;
		OfflineItem oo = (OfflineItem)o;
		return (_id != null && _id.equals(oo._id));
	}
}
