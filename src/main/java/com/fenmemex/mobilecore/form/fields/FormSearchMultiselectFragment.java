/*
 * A multi-select version of the search dialog where tapping a row toggles its checked state
 * instead of closing the dialog. onCreate adds a second observer for the checked items the view
 * model initialises from the field, and every change redraws the list. The button bar's OK sends
 * viewModel.checkedResult() through the parent's sendResultToField, Clear resets the checked items
 * for the field, and Cancel dismisses without changes. Each row's checkmark is read from
 * viewModel.isChecked when the row is drawn.
 */
package com.fenmemex.mobilecore.form.fields;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.fenmemex.mobilecore.R;

public class FormSearchMultiselectFragment extends FormSearchFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate must run first because it creates viewModel.
        viewModel.initCheckedItems(getCurrentField()).observe(this, result -> notifyAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FieldValue value = (FieldValue) listView.getAdapter().getItem(position);
        if (value != null) {
            // Tapping a typed-query row also copies its text into the search box before the row is
            // toggled.
            if (value instanceof ValueToSearch) {
                setQueryFromValue(value);
            }
            toggle(value);
        }
    }

    @Override
    protected void saveOfflineQuery(ValueToSearch value) {
        // A saved query becomes one more checkable entry, and the dialog stays open.
        toggle(value);
    }

    private void toggle(FieldValue value) {
        viewModel.toggle(value);
    }

    private void notifyAdapter() {
        // The adapter is null when createAppropriateAdapter returned null, and then there is
        // nothing to redraw.
        ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout bottom = v.findViewById(R.id.button_bar);
        bottom.setVisibility(View.VISIBLE);

        Button okButton = bottom.findViewById(R.id.ok);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(view -> sendResultToField(viewModel.checkedResult()));

        Button clear = bottom.findViewById(R.id.clear);
        clear.setOnClickListener(view -> viewModel.clearCheckedItems(getCurrentField()));

        Button cancel = bottom.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> dismiss());

        return v;
    }

    @Override
    protected ArrayAdapter<FieldValue> createAppropriateAdapter() {
        if (items != null && getActivity() != null) {
            // An adapter is built only for an empty list or one whose first item is not a
            // MultiSelectionFieldValue. In any other case the method returns null and the list
            // stays blank.
            if (items.isEmpty() || !(items.get(0) instanceof MultiSelectionFieldValue)) {
                return new ArrayAdapter<FieldValue>(getActivity(), R.layout.form_search_item, android.R.id.text1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        CheckedTextView text = view.findViewById(android.R.id.text1);
                        // Typed-query rows get no checkbox. Every row reads its checked state
                        // again from the view model each time it is drawn, so toggles show up
                        // after notifyDataSetChanged.
                        if (getItem(position) instanceof ValueToSearch) {
                            text.setCheckMarkDrawable(null);
                        } else {
                            text.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
                        }
                        text.setChecked(viewModel.isChecked(getItem(position)));
                        return view;
                    }
                };
            }
        }
        return null;
    }

    @Override
    protected MultiSelectionField getCurrentField() {
        // Throws ClassCastException if the field found under dbname is not a MultiSelectionField.
        return (MultiSelectionField) super.getCurrentField();
    }
}
