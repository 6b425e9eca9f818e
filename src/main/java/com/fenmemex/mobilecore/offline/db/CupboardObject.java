/*
 * Base for the stored entities here. It deletes its own row through Cupboard, then notifies a
 * content URI made from the subclass's base URI plus an "id" query parameter. Subclasses that keep
 * the null base URI send no notification.
 */
package com.fenmemex.mobilecore.offline.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fenmemex.mobilecore.RunningApp;

import nl.qbusict.cupboard.CupboardFactory;

public abstract class CupboardObject {
	
	public Long _id;

	public final void remove() {
		SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
		remove(db);
	}

	public void remove(SQLiteDatabase db) {
		CupboardFactory.cupboard().withDatabase(db).delete(this);
		notifyChange();
	}
	
	protected void notifyChange() {
		Uri uri = getBaseNotificationUri();
		if (uri == null) return;
		uri = uri.buildUpon().appendQueryParameter("id", "" + _id).build();
		RunningApp.getContext().getContentResolver().notifyChange(uri, null);
	}
	
	protected Uri getBaseNotificationUri() {
		return null;
	}
}
