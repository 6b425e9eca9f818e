/*
 * Supplies selection values for form fields when offline, reading JSON saved in the local database
 * instead of calling the server. For a dependent (slave) field, it parses the saved dependencies
 * of its master for the master's current value. For other fields, it uses saved master
 * dependencies and falls back to saved search results. It then filters by the typed text. When a
 * master changes, the slave item lists are rebuilt from the same saved data.
 */
package com.fenmemex.mobilecore.form;

import android.util.SparseArray;

import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.MasterSelectionField;
import com.fenmemex.mobilecore.form.fields.SelectionField;
import com.fenmemex.mobilecore.offline.db.PossibleDependency;
import com.fenmemex.mobilecore.offline.db.SearchableSelections;

import java.util.ArrayList;
import java.util.Iterator;

public class OfflineDependenciesManager extends DependenciesManager {

    OfflineDependenciesManager(FormFragment form) {
        super(form);
    }

    @Override
    public SparseArray<ArrayList<FieldValue>> getSelections(SelectionField field, CharSequence constraint) {
        SparseArray<ArrayList<FieldValue>> selections;
        ArrayList<FieldValue> items;
        if (field.hasMaster()) {
            SparseArray<ArrayList<FieldValue>> slavesValues = getSlavesValues(field.getMasterValueId(), field.getMasterFieldId());
            items = slavesValues.get(field.getFieldId(), new ArrayList<FieldValue>());
        } else {
            // A non-slave field first tries its own saved dependency JSON as a list of possible
            // master values. Only if that list is empty does it parse the saved searchable
            // selections.
            items = JsonFormParser.parsePossibleMasterSelections(getSavedDependenciesString(field.getFieldId()));
            if (items.isEmpty()) {
                String searchStr = getSavedSelectionsString(field.getFieldId());
                SparseArray<ArrayList<FieldValue>> result = JsonFormParser.parseSearchResults(searchStr);
                items = result.get(field.getFieldId(), new ArrayList<FieldValue>());
            }
        }
        selections = new SparseArray<>();
        selections.put(field.getFieldId(), filter(items, constraint));
        return selections;
    }

    /**
     * Filters the given list in place and returns that same list. Matching is a case-sensitive
     * substring test on each item's name.
     */
    private ArrayList<FieldValue> filter(ArrayList<FieldValue> items, CharSequence constraint) {
        Iterator<FieldValue> iterator = items.iterator();
        while (iterator.hasNext()) {
            FieldValue next = iterator.next();
            if (!next.getName().contains(constraint)) {
                iterator.remove();
            }
        }
        return items;
    }

    @Override
    public void updateSlaves(MasterSelectionField masterField) {
        SparseArray<ArrayList<FieldValue>> values = getSlavesValues(masterField.getValueId(), masterField.getFieldId());
        setItemsForSlaves(values);
    }

    private SparseArray<ArrayList<FieldValue>> getSlavesValues(int masterValueId, int masterFieldId) {
        // Parses the master's saved dependency JSON into per-slave value lists for the chosen
        // master value id. The lists are keyed by slave field id.
        return JsonFormParser.parsePossibleSlavesSelections(getSavedDependenciesString(masterFieldId), masterValueId);
    }

    /**
     * Returns an empty string when no record exists for this field, table and project, so the
     * parsers get empty input instead of null.
     */
    protected String getSavedDependenciesString(int fieldId) {
        PossibleDependency pd = PossibleDependency.find(fieldId, form.getTableId(), form.getProjectId());
        if (pd != null) {
            return pd.json;
        }

        return "";
    }

    @Override
    protected void updateSlaveItems(Field masterField, ArrayList<FieldValue> filteredItems) {
        // After the base update, a master selection field also pushes freshly computed offline
        // values to its slaves.
        super.updateSlaveItems(masterField, filteredItems);
        if ((masterField != null) && (masterField instanceof MasterSelectionField)) {
            MasterSelectionField master = (MasterSelectionField) masterField;
            updateSlaves(master);
        }
    }

    /**
     * Like getSavedDependenciesString, this gives an empty string when no saved selections exist
     * for the field.
     */
    protected String getSavedSelectionsString(int fieldId) {
        SearchableSelections ss = SearchableSelections.find(fieldId, form.getTableId(), form.getProjectId());
        if (ss != null) {
            return ss.json;
        }
        return "";
    }
}
