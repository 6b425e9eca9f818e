/*
 * A single-select field whose value drives dependent (slave) fields. Refreshing its view asks the
 * form's DependenciesManager to update those fields once the form is ready. It builds
 * "getdependencies" request parameters from the selected value's id. Requests for multi-select are
 * only logged as errors.
 */
package com.fenmemex.mobilecore.form.fields;

import android.util.Log;

import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.form.FormFragment;

import java.util.List;

public class MasterSelectionField extends SelectionField {

    /**
     * Null means there are no dependents, and updateSlaves then does nothing.
     */
    public int[] slaveIds = null;

    public MasterSelectionField(String dbname, int id, String title,
                                String reasonTxt) {
        super(dbname, id, title, reasonTxt);
    }

    @Override
    public void setMultiSelect(boolean value) {
        if (value)
            Log.e("SingleSelectionField", "singleselection field with multiselect! " + this.toString());
    }

    @Override
    public void setItems(List<FieldValue> rawData) {
        this.items = rawData;
        if (spinner != null) {
            spinnerAppearance.setAdapter(context, rawData);
        }
        // The first item marked isDefault becomes the value. For example, [A, B(default)] selects
        // B. If no item is a default and the current value is in the list, it is kept. Otherwise
        // the first item becomes the value without a view refresh. A null or empty list leaves the
        // value unchanged. The parent updateView is called directly, so slaves are not updated
        // from here.
        if (rawData != null && rawData.size() > 0) {
            for (FieldValue val : rawData) {
                if (val instanceof SingleSelectionFieldValue && ((SingleSelectionFieldValue) val).isDefault) {
                    value = val;
                    super.updateView();
                    return;
                }
            }
            if (rawData.indexOf(value) > -1) {
                super.updateView();
            } else {
                value = rawData.get(0);
            }
        }
    }

    @Override
    public void updateView() {
        super.updateView();
        updateSlaves();
    }

    public void updateSlaves() {
        // Slaves are updated only when dependents exist, the value is a single selection, and the
        // form is set and reports ready.
        if (slaveIds != null && value != null && value instanceof SingleSelectionFieldValue && getForm() != null && getForm().isReady()) {
            getForm().getDependenciesManager().updateSlaves(this);
        }
    }

    public RequestParams getDependenciesParams() {
        return getDependenciesParams(getValueId(), getForm(), 0);
    }

    protected RequestParams getDependenciesParams(int value, FormFragment form, int step) {
        // The selected value's id is sent as "values", on top of the usual selection parameters
        // for the given step.
        return getSelectionsParams(form, step)
                .setParameter("command", "getdependencies")
                .setParameter("values", value);
    }

    public int getValueId() {
        // Throws if value is null or is not a SingleSelectionFieldValue.
        return ((SingleSelectionFieldValue) value).id;
    }
}
