/*
 * Loads choice lists for selection fields. getSelections searches by typed keywords on the
 * caller's thread. updateSlaves runs a master field's dependency request on an AsyncTask, using
 * the stored interaction when the form is offline. The reply is parsed into lists keyed by field
 * id, and on the main thread each list is handed to the matching form field. Results are dropped
 * if the fragment is no longer attached to an activity when they arrive.
 */
package com.fenmemex.mobilecore.form;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.ItemsSettable;
import com.fenmemex.mobilecore.form.fields.MasterSelectionField;
import com.fenmemex.mobilecore.form.fields.SelectionField;
import com.fenmemex.mobilecore.form.fields.ValueToSearch;
import com.fenmemex.mobilecore.offline.StoredNetInteract;

import java.util.ArrayList;

public class DependenciesManager {
    protected FormFragment form;

    public DependenciesManager(FormFragment form) {
        this.form = form;
    }

    protected FormFragment getForm() {
        return this.form;
    }

    /**
     * Blocks on the network, so it must not run on the main thread; the formula text goes in the
     * keywords parameter.
     */
    public SparseArray<ArrayList<FieldValue>> getSelections(@NonNull SelectionField field, @NonNull CharSequence formula) {
        NetInteract netInteract = NetInteract.getInstance();
        RequestParams params = field.getSelectionsParams().setParameter("keywords", formula.toString());
        String responseStr = netInteract.requestTmtrackText(params, NetInteract.AuthType.SSO);
        return JsonFormParser.parseSearchResults(responseStr);
    }

    public void updateSlaves(MasterSelectionField field) {
        new NetATforDependencies().execute(field.getDependenciesParams());
    }

    @MainThread
    protected void setItemsForSlaves(SparseArray<ArrayList<FieldValue>> parseSearchResults) {
        // Each key is the id of a dependent field, and its list holds that field's new choices.
        for (int i= 0; i < parseSearchResults.size(); i++){
            int fieldId = parseSearchResults.keyAt(i);
            Field slaveField = getForm().findFieldById(fieldId);
            // Fields that are missing, or that cannot take items, are logged and skipped while the
            // rest are still updated.
            if (slaveField != null && slaveField instanceof ItemsSettable) {
                updateSlaveItems(slaveField, parseSearchResults.get(fieldId));
            } else {
                Log.e("MasterSelection", "Field with id " + fieldId + " not found or is not ItemsSettable");
            }
        }
    }

    protected void updateSlaveItems(Field field, ArrayList<FieldValue> items) {
        FieldValue currentValue = field.getValue();
        // A current value that is a ValueToSearch is appended to the new list, so it stays
        // selectable; the list passed in is changed in place.
        if (currentValue != null && currentValue instanceof ValueToSearch){
            items.add(currentValue);
        }
        ((ItemsSettable)field).setItems(items);
    }

    private class NetATforDependencies extends AsyncTask<RequestParams, Void, SparseArray<ArrayList<FieldValue>>> {
        @Override
        protected SparseArray<ArrayList<FieldValue>> doInBackground(RequestParams... params) {
            NetInteract netInteract = NetInteract.getInstance();
            // Offline forms answer dependency requests through StoredNetInteract instead of the
            // network.
            if (getForm().isOffline()) {
                netInteract = StoredNetInteract.getInstance();
            }
            String responseStr = netInteract.requestTmtrackText(params[0], NetInteract.AuthType.SSO);
            return JsonFormParser.parseSearchResults(responseStr);
        }

        @Override
        protected void onPostExecute(SparseArray<ArrayList<FieldValue>> parseSearchResults) {
            // Skips the update when the fragment has no activity, for example after it has been
            // detached.
            if (getForm().getActivity() != null){
                setItemsForSlaves(parseSearchResults);
            }
        }
    }
}
