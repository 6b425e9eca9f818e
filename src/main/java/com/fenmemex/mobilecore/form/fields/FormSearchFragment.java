/*
 * A dialog that lists selectable values for a SelectionField, lets the user filter them, and
 * writes the chosen value back to the field. The field is looked up by the dbname argument inside
 * the fragment tagged "form", and it is cached together with that form's DependenciesManager.
 * onCreate subscribes to the view model's selections for an empty query. Each emission reaches
 * updateUI, which replaces items and rebuilds the list adapter. Typing reloads the list through
 * the view model. Picking a row, or saving the typed text as a ValueToSearch, goes through
 * sendResultToField, which updates the field and dismisses the dialog.
 */
package com.fenmemex.mobilecore.form.fields;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.form.DependenciesManager;
import com.fenmemex.mobilecore.form.FormFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Class, that represents search dialog for {@link SelectionField}.
 */
public class FormSearchFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    protected FormSearchViewModel viewModel;
    protected ListView listView;
    /**
     * This is the latest list received from the view model. sendResultToField pushes it into the
     * field so the field's items match the list the user chose from.
     */
    protected List<FieldValue> items;
    protected String url;
    protected int fieldId;
    protected String dbname;
    private SearchView searchView;
    private SelectionField currentField;
    protected boolean isSearchable;
    @Nullable
    private DependenciesManager dependenciesManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be set before onCreate; getInt on a null bundle throws a
        // NullPointerException.
        Bundle bundle = getArguments();

        fieldId = bundle.getInt("fieldId");
        dbname = bundle.getString("dbname");

        isSearchable = bundle.getBoolean("isSearchable");
        // ViewModelProviders.of(this) scopes the view model to this fragment.
        viewModel = ViewModelProviders.of(this).get(FormSearchViewModel.class);
        // LiveData delivers only once this fragment is started, which comes after onCreateView has
        // created the listView that updateUI uses.
        viewModel.getSelections(getDependenciesManager(), getCurrentField(), "").observe(this, this::updateUI);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes single-selection rows; FormSearchMultiselectFragment overrides this
        // method for its own row types.
        sendResultToField((SingleSelectionFieldValue) listView.getAdapter().getItem(position));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.form_search, container, false);

        listView = v.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        searchView = v.findViewById(R.id.search);
        // Calling setIconified(false) expands the search box immediately instead of showing only
        // its icon.
        searchView.setIconified(false);

        if (isSearchable) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String text) {
                    // Every text change starts a reload, and the results arrive through the
                    // observer registered in onCreate.
                    viewModel.loadSelectionsAsync(getDependenciesManager(), getCurrentField(), text);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        } else {
            searchView.setVisibility(View.GONE);
        }

        // Closing with an empty query dismisses the dialog. With text present, returning false
        // lets SearchView handle the close itself.
        searchView.setOnCloseListener(() -> {
            if (searchView.getQuery().length() == 0) {
                dismiss();
                return true;
            }
            return false;
        });

        // The offline bar is visible only when the dialog is searchable and the isOffline argument
        // is also true.
        v.findViewById(R.id.offline_bar).setVisibility(isSearchable && getArguments().getBoolean("isOffline", false) ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.save).setOnClickListener(view -> saveOfflineQuery());

        return v;
    }

    /**
     * The typed text is captured as a ValueToSearch before the search box is cleared; clearing
     * first would lose the query.
     */
    private void saveOfflineQuery() {
        CharSequence query = searchView.getQuery();
        ValueToSearch value = new ValueToSearch(query.toString());

        searchView.setQuery("", false);

        saveOfflineQuery(value);
    }

    /**
     * This hook exists for subclasses. The base version sends the value and closes the dialog,
     * while the multi-select subclass only toggles it.
     */
    protected void saveOfflineQuery(ValueToSearch value) {
        sendResultToField(value);
    }

    /**
     * The field is looked up on first use and cached. This needs an attached fragment manager that
     * holds the "form" fragment.
     */
    protected SelectionField getCurrentField() {
        if (currentField == null) {
            currentField = getSelectionFieldByName(dbname);
        }
        return currentField;
    }

    protected SelectionField getSelectionFieldByName(String dbname) {
        return findForm().findFormItem(dbname, SelectionField.class);
    }

    private FormFragment findForm() {
        return (FormFragment) getFragmentManager().findFragmentByTag("form");
    }

    /**
     * The field is changed only when the new value differs from its current one, or always when
     * the value is a ValueToSearch. For example, picking the item that is already selected just
     * closes the dialog. Items are copied only when non-empty. When the field already holds this
     * exact instance, only its view is refreshed instead of calling setValue. The dialog is
     * dismissed in every case.
     */
    protected void sendResultToField(FieldValue value) {
        SelectionField selectionField = getCurrentField();

        if (!selectionField.getValue().equals(value) || value instanceof ValueToSearch) {
            if (items != null && items.size() > 0) {
                selectionField.setItems(items);
            }
            if (selectionField.value == value) {
                selectionField.updateView();
            } else {
                selectionField.setValue(value);
            }
        }

        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SelectionField selectionField = getCurrentField();
        // For searchable fields, a stored typed query is put back into the search box. A loading
        // toast is then shown, and the first updateUI cancels it.
        if (selectionField.isSearchable) {
            FieldValue value = selectionField.getValue();
            if (value instanceof ValueToSearch) {
                setQueryFromValue(value);
            }
            loadingToast = Toast.makeText(view.getContext(), R.string.loading, Toast.LENGTH_SHORT);
            loadingToast.show();
        }
    }

    protected void setQueryFromValue(FieldValue value) {
        CharSequence text = value.getName();
        searchView.setQuery(text, false);
    }

    private Toast loadingToast;

    /**
     * A single-item result whose item reports isMoreThan250 is not listed. Its text is shown as a
     * toast and the list is shown empty instead.
     */
    void updateUI(ArrayList<FieldValue> items) {
        if (loadingToast != null) {
            loadingToast.cancel();
        }
        if (items != null && items.size() == 1 && items.get(0) instanceof SingleSelectionFieldValue && ((SingleSelectionFieldValue) items.get(0)).isMoreThan250()) {
            CharSequence name = items.get(0).toString();
            Toast.makeText(RunningApp.getContext(), name, Toast.LENGTH_SHORT).show();
            items = new ArrayList<>();
        }
        this.items = items;
        listView.setAdapter(createAppropriateAdapter());
    }

    protected ArrayAdapter<FieldValue> createAppropriateAdapter() {
        // Returns null when there are no items or the fragment has no activity, which leaves the
        // list empty.
        if (items != null && getActivity() != null) {
            return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
        } else {
            return null;
        }
    }

    @Nullable
    private DependenciesManager getDependenciesManager() {
        if (dependenciesManager == null) {
            dependenciesManager = findForm().getDependenciesManager();
        }
        return dependenciesManager;
    }

    public void setDependenciesManager(DependenciesManager dependenciesManager) {
        this.dependenciesManager = dependenciesManager;
    }
}
