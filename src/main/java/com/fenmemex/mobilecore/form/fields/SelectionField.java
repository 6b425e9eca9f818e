/*
 * Lets the user pick one FieldValue from a list of items in a spinner, with an optional search
 * dialog, an auto-assign button and a master field whose selected id narrows the items asked from
 * the server. Items come through setItems, either directly or from requestItems' background task;
 * the adapter is rebuilt and a default or the first item becomes the value. updateView keeps the
 * value and the spinner position in step, appending the value to items when it is missing.
 * createInnerView creates spinner and spinnerAppearance, so setForeColor, setBackColor and
 * onItemSelected need it to have run first.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormInfo;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.SpinnerAppearance;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

import java.util.ArrayList;
import java.util.List;

public class SelectionField extends com.fenmemex.mobilecore.form.fields.Field implements View.OnClickListener, com.fenmemex.mobilecore.form.fields.ItemsSettable, AdapterView.OnItemSelectedListener {
	/**
	 * Stays null until setItems or createInnerView; createInnerView seeds it with the current
	 * value when it is empty.
	 */
	public List<FieldValue> items = null;
	public List<com.fenmemex.mobilecore.form.fields.Field> inputAutoAssignFields = null;
	/**
	 * 0 means no master field, as hasMaster checks.
	 */
	int masterFieldId;
	protected SpinnerAppearance<FieldValue> spinnerAppearance;
	protected Spinner spinner;
	protected ImageButton aaButton;
	private ImageButton button;
	Context context;
	boolean isSearchable;
	/**
	 * Cached by the first successful findMasterField lookup, or set through setMaster.
	 */
	Field master = null;
	/**
	 * False until the first onItemSelected call, which the spinner setup triggers.
	 */
	boolean spinnerInitialized = false;

	public SelectionField(String name, int fieldId, String display, String type) {
		super(name, fieldId, display, type);
	}
	
	public void setSearchable(boolean isSearchable) {
		this.isSearchable = isSearchable;
	}
	
	public boolean isSearchable() {
		return isSearchable;
	}
	
	public void setMasterFieldId(int masterFieldId) {
		this.masterFieldId = masterFieldId;
	}
	
	public int getMasterFieldId() {
		return masterFieldId;
	}
	
	public void setMultiSelect(boolean isMultiSelect) {
	}

	/**
	 * Stores the list even when it is null or empty, rebuilding the adapter only if the view
	 * exists. A default item wins; otherwise a current value found in the list is synced to the
	 * spinner, and if it is not found the first item becomes the value without moving the spinner,
	 * so items [A, B] and value C give A.
	 */
	@Override
	public void setItems(List<FieldValue> items) {
		this.items = items;
		if(spinner != null) spinnerAppearance.setAdapter(context,items);

		if (items == null || items.size() <= 0)
			return;

		if (selectDefault(items))
			return;

		if(items.indexOf(value)>-1)
			updateView();
		else{
			value = items.get(0);
		}
	}
	
	/**
	 * Only the first item flagged default is used, and it goes through setValue so the view
	 * follows.
	 */
	protected boolean selectDefault(List<FieldValue> items) {
		for (FieldValue item : items) {
			if (item instanceof com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue && ((com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue)item).isDefault) {
				setValue(item);
				return true;
			}
		}
		return false;
	}

	public List<FieldValue> getItems() {
		return items;
	}
	
	public DialogFragment getDialogFragment() {
		return new FormSearchFragment();
	}


	@Override
	public View createInnerView(Context context) {
		this.context = context;
		View v = getLayoutInflater(context).inflate(R.layout.selection_field, null);
		spinner = v.findViewById(R.id.spinner);
		spinnerAppearance = new SpinnerAppearance<>(spinner);

		// The current value becomes the only item so the adapter has something to show.
		if (items == null || items.size()==0) {
			items = new ArrayList<>();
			items.add(value);
		}

		spinnerAppearance.setAdapter(context, items);
		updateView();
		// Attached after the first sync; the first callback still comes from the setup and is
		// skipped through spinnerInitialized.
		spinner.setOnItemSelectedListener(this);

		button = v.findViewById(R.id.search);
		if (isSearchable) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
			button.setColorFilter(context.getResources().getColor(R.color.selector_search), PorterDuff.Mode.SRC_IN);
			button.setFocusable(false);
			button.setFocusableInTouchMode(false);
		}

		aaButton = v.findViewById(R.id.aa_button);
		if (inputAutoAssignFields != null) {
			showAutoAssignButton();
		}

		if (readOnly) {
			spinner.setEnabled(false);
			button.setEnabled(false);
		}

		return v;
	}

	@Override
	public void setValue(FieldValue value) {
		// The same object ends the call early, so re-selecting it does not run updateView again.
		if (value == this.value)
			return;
		super.setValue(value);

		// a binary value may arrive as its index into the items
		if (type.equals("binary") && value != null && !(value instanceof SingleSelectionFieldValue) && !value.isEmpty() && value.toString().matches("[0-2]")) {
			// The pattern lets only "0", "1" or "2" through, so "1" is replaced by the second
			// item, which is then stored again.
			try {
				int index = Integer.parseInt(value.toString());
				value = items.get(index);
				super.setValue(value);
			} catch (NumberFormatException e) {
				Log.e("SelectionField", "setValue", e);
			}
		}

		if (value != null)
			updateView();
	}

	/**
	 * Looks the value up with equals and swaps in the list's own instance; a missing value is
	 * appended, the adapter rebuilt and the lookup repeated.
	 */
	public void updateView() {
		if(items != null) {
			int pos = items.indexOf(value);
			if (pos > -1) {
				value = items.get(pos);
				if (spinner != null)
					spinner.setSelection(pos);
			} else {
				items.add(value);
				if (spinnerAppearance != null)
					spinnerAppearance.setAdapter(context, items);
				pos = items.indexOf(value);
				if (pos > -1) {
					value = items.get(pos);
					if (spinner != null)
						spinner.setSelection(pos);
				}
			}
		}
	}

	public boolean valueCanNotBeSet(){
		return items == null || !items.contains(value);
	}

	public RequestParams getSelectionsParams() {
		return getSelectionsParams(getForm(), 0);
	}

	/**
	 * A masterVal of 0 means the master's current id is read instead; once a master is configured,
	 * "masterval" is set even if that id is 0.
	 */
	public RequestParams getSelectionsParams(FormFragment form, int masterVal) {
		RequestParams params = getSelectionsParams(form.getFormInfo(), masterVal);
		if (masterVal == 0 && hasMaster())
			params.setParameter("masterval", getMasterValueId(findMasterField(form)));
		return params;
	}

	/**
	 * Same as the fragment variant, but looks for the master among the given form items.
	 */
	public RequestParams getSelectionsParams(FormInfo formInfo, ArrayList<FormItem> items) {
		RequestParams params = getSelectionsParams(formInfo, 0);
		if (hasMaster())
			params.setParameter("masterval", getMasterValueId(findMasterField(items)));
		return params;
	}

	/**
	 * Builds on the form's own parameters, adding command "getselections", this field's id and,
	 * when it is not 0, masterval.
	 */
	public RequestParams getSelectionsParams(FormInfo formInfo, int masterVal) {
		RequestParams params = formInfo.getFormParams()
				.setParameter("command", "getselections")
				.setParameter("fieldid", fieldId);
		if (masterVal != 0)
			params.setParameter("masterval", masterVal);
		return params;
	}
			
	public boolean hasMaster() {
		return masterFieldId != 0;
	}

	public int getMasterValueId() {
		return getMasterValueId(findMasterField(getForm()));
	}

	/**
	 * Yields 0 when there is no master, no value, or a value that is not a single selection.
	 */
	private int getMasterValueId(Field master) {
		FieldValue fv = master != null ? master.getValue() : null;
		return fv != null && fv instanceof SingleSelectionFieldValue ? ((SingleSelectionFieldValue)fv).id : 0;
	}

	public void setMaster(Field master) {
		this.master = master;
	}

	/**
	 * Caches the result; a null result makes the next call search again.
	 */
	private Field findMasterField(FormFragment form) {
		if(master == null)
			master = form.findFieldById(masterFieldId);
		return master;
	}

	private Field findMasterField(ArrayList<FormItem> ff) {
		if(master == null)
			master = Container.findField(masterFieldId, ff);
		return master;
	}


	/**
	 * Passes title, field id, searchability, offline state and field name to the dialog; a
	 * FormSearchFragment also receives the form's dependencies manager before it is shown.
	 */
	@Override
	public void onClick(View v) {
		FragmentActivity activity = getForm().getActivity();
		if(activity == null)  // the form may already be detached
			return;
		FragmentManager fm = activity.getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putString("title", display);
		args.putInt("fieldId", fieldId);
		args.putBoolean("isSearchable", isSearchable);
		args.putBoolean("isOffline", getForm().isOffline());
		args.putString("dbname", name);
		DialogFragment diag = getDialogFragment();
		if (diag instanceof FormSearchFragment) {
			((FormSearchFragment)diag).setDependenciesManager(getForm().getDependenciesManager());
		}
		diag.setArguments(args);
		diag.show(fm, "dialog");		
	}

	@Override
	public void setForeColor(int color) {
		spinnerAppearance.setForeColor(color);
	}

	@Override
	public void setBackColor(int color) {
		spinnerAppearance.setBackColor(color);
	}

	@Override
	public ActionSeries getOnValueChange() {
		if(onValueChangeActions.isNotInitialised() && spinner!=null)
			spinner.setOnItemSelectedListener(this);
		return super.getOnValueChange();
	}

	/**
	 * An empty appearance skips setValue; after the setup call, every selection runs the change
	 * actions, even when setValue returned early for the same object.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (spinnerAppearance.isNotEmpty())
			setValue((FieldValue)spinner.getAdapter().getItem( position));
		// the first selection comes from the spinner setup, not from the user
		if (spinnerInitialized)
			onValueChangeActions.perform();
		else
			spinnerInitialized = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Once the view exists and has items, the spinner's selected position is the source, so the
	 * result can differ from the stored value.
	 */
	@Override
	public FieldValue getValue() {
		if (spinner != null && spinnerAppearance.isNotEmpty()) {
			int pos = spinner.getSelectedItemPosition();
			return (FieldValue)spinner.getAdapter().getItem(pos);
		}
		else
			return super.getValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(spinner!=null){
			spinner.setEnabled(enabled);
			button.setEnabled(enabled);
			aaButton.setEnabled(enabled);
		}
	}

	/**
	 * The selections are loaded off the main thread and applied in onPostExecute.
	 */
	public void requestItems(){
		NetATforItems task = new NetATforItems();
		task.execute(this);
	}


	@Override
	public ActionSeries getOnFocus() {
		return spinnerAppearance != null ? spinnerAppearance.getOnFocus() : null;
	}

	@Override
	public ActionSeries getOnLoseFocus() {
		return spinnerAppearance != null ? spinnerAppearance.getOnLoseFocus() : null;
	}

	/**
	 * Matches by name and returns the first hit; with no match, a new SingleSelectionFieldValue is
	 * returned that is not added to items.
	 */
	public FieldValue findValue(String strValue, int id) {
		for(FieldValue val : items)
			if(val.getName().equals(strValue))
				return val;
		return new SingleSelectionFieldValue(id, strValue);
	}

	/**
	 * Fetches selections for the given field through the form's dependencies manager in the
	 * background and applies them on the main thread.
	 */
	class NetATforItems extends AsyncTask<SelectionField, Void, SparseArray<ArrayList<FieldValue>>> {
		@Override
		protected SparseArray<ArrayList<FieldValue>> doInBackground(SelectionField... fields) {
			return getForm().getDependenciesManager().getSelections(fields[0], "");
		}
		@Override
		protected void onPostExecute(SparseArray<ArrayList<FieldValue>> items) {
			if (items == null)
				return;
			// Only this field's entry in the id-keyed result is used; a missing entry becomes an
			// empty list, which empties the adapter.
			ArrayList<FieldValue> fieldValues = items.get(SelectionField.this.fieldId);
			if (fieldValues == null)
				fieldValues = new ArrayList<>();
			SelectionField.this.setItems(fieldValues);
			SelectionField.this.updateView();

			// Listeners such as ReadOnlyWrapper redraw their text from the new items.
			if (onStringRepresentationChangedListener != null) {
				onStringRepresentationChangedListener.onStringRepresentationChanged();
			}
		}
	}

	/**
	 * Does nothing before createInnerView; a click acts only when the form is a
	 * TransitionFormFragment.
	 */
	public void showAutoAssignButton() {
		if (aaButton != null) {
			aaButton.setImageResource(R.drawable.ic_magic_black_24dp);
			aaButton.setColorFilter(context.getResources().getColor(R.color.selector_search), PorterDuff.Mode.SRC_IN);
			aaButton.setVisibility(View.VISIBLE);
			aaButton.setOnClickListener(v -> {
				FormFragment fragment = getForm();
				if (fragment instanceof TransitionFormFragment)
					((TransitionFormFragment) fragment).autoAssignField(this);
			});
		}
	}
}
