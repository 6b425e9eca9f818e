package com.fenmemex.mobilecore.offline.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;

import nl.qbusict.cupboard.DatabaseCompartment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Handles database versions and auto creation of tables.
 */
public class CupboardDBHelper extends SQLiteOpenHelper {
	
	static {
		
		// Entities must be registered before any createTables or upgradeTables call. This static
		// block runs on class load, before any helper exists, and only registered classes get
		// tables.
		cupboard().register(PendingForm.class);
		cupboard().register(OfflineTransition.class);
		cupboard().register(SavedResponse.class);
		cupboard().register(OfflineItem.class);
		cupboard().register(PendingAttachment.class);
		cupboard().register(SavedAttachmentFile.class);
		cupboard().register(PossibleDependency.class);
		cupboard().register(SearchableSelections.class);
		
	}
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 3;

	public CupboardDBHelper(Context context) {

        // Each host and user pair gets its own database file. If getDbName returns null,
        // SQLiteOpenHelper opens an in-memory database.
        super(context, getDbName(), null, DATABASE_VERSION);
    }

	private static CupboardDBHelper instance;

    /**
     * The instance keeps the database name it was built with. After the host or user changes,
     * clearInstance must run so the next call opens the matching file.
     */
    public static CupboardDBHelper getInstance() {
        if (instance == null) {
            instance = new CupboardDBHelper(RunningApp.getContext());
        }
        return instance;
    }
    
    public static void clearInstance() {
    	if (instance != null) {
    		instance.close();
    	}
    	instance = null;
    }

    /**
     * Get a name of the DB based on the current host and user.
     *
     * @return name of the db
     */
    private static String getDbName() {
        String hostAndUser = NetInteract.getInstance().getHostAndUser();
        if (hostAndUser != null) {
            // A slash would act as a path separator in the file name, so "host/user" becomes
            // "host_user".
            hostAndUser = hostAndUser.replace("/", "_");
        }
        return hostAndUser;
    }
    
    public static SQLiteDatabase getWritableDBInstance() {
    	return getInstance().getWritableDatabase();
    }

    public static DatabaseCompartment getWritable() {
    	return cupboard().withDatabase(getWritableDBInstance());
    }
    
    public static SQLiteDatabase getReadableDBInstance() {
    	return getInstance().getReadableDatabase();
    }
    
    public static DatabaseCompartment getReadable() {
    	return cupboard().withDatabase(getReadableDBInstance());
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		// use cupboard to create tables
		cupboard().withDatabase(db).createTables();
	}

	// On upgrading, use cupboard to upgrade tables.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are upgraded first so the url columns exist before the rewrite below.
		cupboard().withDatabase(db).upgradeTables();

        // Strip &pretty=1 from stored urls when upgrading from version 1
        if (oldVersion == 1) {
            executeReplace(db, "OfflineTransition", "url", "&pretty=1", "");
            executeReplace(db, "OfflineItem", "url", "&pretty=1", "");
        }
	}

	/**
	 * For updating values in the database
	 *
	 * @param db      DB to update
	 * @param table   Name of the table
	 * @param column  Column to update
	 * @param search  String to look for
	 * @param replace String to replace with
	 */
	protected static void executeReplace(SQLiteDatabase db, String table, String column, String search, String replace) {
		// All arguments are pasted verbatim into the SQL, so none may contain a single quote. The
		// search text also acts as a LIKE pattern in WHERE, while replace() matches it literally.
		// For example: UPDATE OfflineItem SET url = replace(url, '&pretty=1', '') WHERE url LIKE
		// '%&pretty=1%'.
		StringBuilder update = new StringBuilder("UPDATE ");
		update.append(table).append(" SET ");
		update.append(column).append(" = ");
		update.append("replace(").append(column).append(", '");
		update.append(search).append("', '");
		update.append(replace).append("') WHERE ");
		update.append(column).append(" LIKE '%");
		update.append(search).append("%'");
		db.execSQL(update.toString());
	}

	/**
	 * Upgrades the current user's tables without a version change.
	 */
	public static void upgradeDB() {
		SQLiteDatabase db = getWritableDBInstance();
		cupboard().withDatabase(db).upgradeTables();
	}

}
