/*
 * Dialog that lets the user tick any number of items of a MultiSelectListBox, found by the name in
 * its arguments on the form fragment tagged "form". onCreateView reads the title and name, wires
 * the OK, Clear and Cancel buttons, and copies the control's checked items into a working list;
 * onViewCreated then binds the control's selections to checkable rows. Ticks change only the
 * working copy, so Cancel discards them, and OK writes them back to the control only when the two
 * sets differ.
 */
package com.fenmemex.mobilecore.form.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup window which contains a list of selectable items
 * 
 *
 */
public class MultiSelectControlFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private String name;
	private MultiSelectListBox control;
	private List<String> checkedItems = null;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Toggles the tapped item in the working list, then redraws so each row's check mark
		// matches the list.
		String item = (String) listView.getAdapter().getItem(position);
		if (item == null)
			return;
		if (checkedItems.contains(item)){
			checkedItems.remove(item);
		} else {
			checkedItems.add(item);
		}
		((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Bundle bundle = getArguments();
        // The arguments must hold "title" and "name"; the name is used later to look up the
        // control.
        getDialog().setTitle(bundle.getString("title"));
        name = bundle.getString("name");
		View view = inflater.inflate( R.layout.form_search, container,false);
		
		SearchView searchView = view.findViewById(R.id.search);
		// The shared search layout is reused without its search box and with its button bar shown.
		searchView.setVisibility(View.GONE);
		
		listView = view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);

        LinearLayout buttonBar = view.findViewById(R.id.button_bar);
        buttonBar.setVisibility(View.VISIBLE);
		
		Button okButton = buttonBar.findViewById(R.id.ok);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendResultToControl();
			}
		});
		
		Button clearButton = buttonBar.findViewById(R.id.clear);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				checkedItems.clear();
				((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
			}
		});
	
		Button cancelButton = buttonBar.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		// Copying leaves the control's own list untouched until OK is pressed.
		checkedItems = new ArrayList<>(getControl().getCheckedItems());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		List<String> items = getControl().getSelections();
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.form_search_item, android.R.id.text1, items){

					@Override
	                public View getView(int position, View convertView,
	                        ViewGroup parent) {
	                    View v = super.getView(position, convertView, parent);
	                    CheckedTextView tv = v.findViewById(android.R.id.text1);
	                    // Check state is recomputed from checkedItems on every bind, because rows
	                    // are recycled.
	                    tv.setChecked(checkedItems.contains(getItem(position)));
	                    return v;
	                }
			
		});
	}
	
	private MultiSelectListBox getControl(){
        // The control is looked up by name once and then cached; the form fragment must be present
        // at that moment.
        if(control == null)
            control = (MultiSelectListBox) ((FormFragment)getFragmentManager().findFragmentByTag("form")).findControlByName(name);
		return control;
	}
	
	private void sendResultToControl() {
		List<String> checkedItems = getControl().getCheckedItems();
		// Both directions are compared, so order and duplicates are ignored: [A,B] against [B,A]
		// counts as equal and setCheckedItems is skipped.
		if (!checkedItems.containsAll(this.checkedItems) || !this.checkedItems.containsAll(checkedItems))
			control.setCheckedItems(this.checkedItems);
		dismiss();
	}
}
