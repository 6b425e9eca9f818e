/*
 * A selection field whose value is a MultiSelectionFieldValue holding several selected items. The
 * spinner shows the whole value as a single entry, and a touch opens the
 * FormSearchMultiselectFragment dialog through onClick. setValue turns empty values into a fresh
 * empty value and wraps single selections. setItems ignores a lone isMoreThan250 placeholder,
 * applies the items marked as default, and refreshes the view.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.util.List;

public class MultiSelectionField extends SelectionField {

    public MultiSelectionField(String dbname, int id, String title, String reasonTxt) {
        super(dbname, id, title, reasonTxt);
    }

    @Override
    public void updateView() {
        // The value is synced with the current items before it is displayed.
        if (value instanceof MultiSelectionFieldValue && items != null) {
            ((MultiSelectionFieldValue) value).updateValues(items);
        }
        if (spinnerAppearance != null && spinner != null) {
            // An empty selection shows an empty adapter. Otherwise the adapter holds one entry
            // containing the whole value, selected at index 0.
            if (value instanceof MultiSelectionFieldValue && value.isEmpty()) {
                spinnerAppearance.setEmptyAdapter(context);
            } else {
                spinnerAppearance.setAdapter(context, new FieldValue[]{value});
                spinner.setSelection(0);
            }
        }
    }

    public MultiSelectionFieldValue getValueCopy() {
        // Returns null when the value is not a MultiSelectionFieldValue.
        if (value != null && value instanceof MultiSelectionFieldValue) {
            return ((MultiSelectionFieldValue) value).getCopy();
        }
        return null;
    }

    @Override
    public void setValue(FieldValue obj) {
        // Both obj and the current value must be non-null. If both are empty, the value is reset
        // to a new empty value and super.setValue is skipped. An empty obj is replaced by a new
        // value, and a single selection is wrapped.
        if (getValue().isEmpty() && obj.isEmpty()) {
            this.value = newValue();
            return;
        }
        if (obj.isEmpty()) {
            obj = newValue();
        } else if (obj instanceof SingleSelectionFieldValue) {
            obj = new MultiSelectionFieldValue(obj);
        }
        super.setValue(obj);
    }

    @Override
    public boolean valueCanNotBeSet() {
        if (value instanceof MultiSelectionFieldValue) {
            return !((MultiSelectionFieldValue) value).canBeSetTo(items);
        } else return super.valueCanNotBeSet();
    }

    @Override
    public DialogFragment getDialogFragment() {
        return new FormSearchMultiselectFragment();
    }

    @Override
    public View createInnerView(Context context) {
        View v = super.createInnerView(context);

        // The spinner's own dropdown is disabled. Every touch is consumed, and only ACTION_UP
        // opens the dialog through onClick.
        spinner.setClickable(false);
        spinner.setFocusable(false);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP)
                    onClick(v);
                return true;
            }
        });
        return v;
    }

    @Override
    public void setItems(List<FieldValue> rawData) {
        // A lone isMoreThan250 item is ignored entirely, keeping the previous items and value,
        // just as the search dialog does.
        if (isException(rawData)){
            return;
        }
        this.items = rawData;
        if (rawData != null) {
            selectDefault(rawData);
        }
        updateView();
    }

    private boolean isException(List<FieldValue> rawData) {
        return rawData != null && rawData.size() == 1 && rawData.get(0) instanceof SingleSelectionFieldValue && ((SingleSelectionFieldValue) rawData.get(0)).isMoreThan250();
    }

    @Override
    protected boolean selectDefault(List<FieldValue> rawData) {
        // Every item marked isDefault is selected, and when there is any, that selection replaces
        // the value. For example, items [A(default), B, C(default)] give {A, C}. With no defaults,
        // a value that cannot be set against the new items is cleared to empty. Otherwise the
        // value is kept and the method returns false.
        MultiSelectionFieldValue newVal = newValue();
        for (final FieldValue val : rawData) {
            if (val instanceof SingleSelectionFieldValue && ((SingleSelectionFieldValue) val).isDefault) {
                newVal.selectedValues.add(val);
            }
        }
        if (!newVal.isEmpty()) {
            setValue(newVal);
            return true;
        } else if (value != null && valueCanNotBeSet()) {
            setValue(newVal);
            return true;
        }
        return false;
    }

    protected MultiSelectionFieldValue newValue() {
        return new MultiSelectionFieldValue();
    }
}
