/*
 * Caches a JSON payload for one field, table and project as a Cupboard-mapped row. The only
 * queries are an exact lookup on all three ids and a bulk delete of every project row.
 */
package com.fenmemex.mobilecore.offline.db;

import android.database.sqlite.SQLiteDatabase;

import nl.qbusict.cupboard.CupboardFactory;

public class SearchableSelections extends CupboardObject {
    public Long fieldId;
    public Long tableId;
    public Long projectId;
    public String json;

    public SearchableSelections() {}

    public SearchableSelections(Long fieldId, Long tableId, Long projectId, String json) {
        this.fieldId = fieldId;
        this.tableId = tableId;
        this.projectId = projectId;
        this.json = json;
    }

    /**
     * Widens int ids to Long so both constructors store identical values.
     */
    public SearchableSelections(int fieldId, int tableId, int projectId, String json) {
        this.fieldId = Long.valueOf(fieldId);
        this.tableId = Long.valueOf(tableId);
        this.projectId = Long.valueOf(projectId);
        this.json = json;
    }

    /**
     * Uses the caller's database handle, so it joins any transaction open on it.
     */
    public static void removeAll(SQLiteDatabase sqLiteDatabase, String projectId) {
        CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(SearchableSelections.class, "projectId = ?", projectId);
    }

    /**
     * Ids become string selection arguments; the readable helper returns the first row matching
     * all three ids.
     */
    public static SearchableSelections find(long fieldId, long tableId, long projectId) {
        return CupboardDBHelper.getReadable().query(SearchableSelections.class).withSelection("fieldId = ? AND tableId = ? AND projectId = ?", "" + fieldId, "" + tableId, "" + projectId).get();
    }
}
