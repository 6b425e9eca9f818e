/*
 * Drop-down selection control: createView inflates the selection layout and lets SpinnerAppearance
 * bind the selections list to the spinner. The value is the selected item's text, and setValue
 * selects either an exact match or the last comma-separated part. Value-change actions are
 * attached lazily through getOnValueChange, and the spinner's first selection callback is
 * consumed, so only later selections run them.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.SpinnerAppearance;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

import java.util.List;

/**
 * One of the form controls.
 * Selector has a drop-down list of choices
 */
public class ListBoxControl extends Control implements Inputable, AdapterView.OnItemSelectedListener {

    //
    // Settings
    //
    protected List<String> selections;

    //
    // Entities
    //
    protected Spinner spinner;
    protected SpinnerAppearance<String> spinnerAppearance;
    protected ActionSeries onValueChangeActions = new ActionSeries();

    public ListBoxControl(String name, String type) {
        super(name, type);
    }


    public void setSelections(List<String> selections) {
        this.selections = selections;
    }

    /**
     * False until the first onItemSelected call, which is taken as the spinner's initial
     * selection, not a user change.
     */
    boolean spinnerInitialized = false;
    @Override
    public View createView(Context context) {
        LayoutInflater inflater = getLayoutInflater(context);
        View view = inflater.inflate(R.layout.selection_field, null);

        spinner = view.findViewById(R.id.spinner);
        spinnerAppearance = new SpinnerAppearance<>(spinner);
        spinnerAppearance.setAdapter(context, selections);

        return wrapView(view);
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
    public View getView() {
        return spinner;
    }

    /**
     * Get the value as string of the selected list item
     * @return the string of the selected item
     */
    @Override
    public String getValue() {
        // Returns empty when the adapter reports no items or nothing is selected, so isEmpty also
        // works for an empty list.
        if (!spinnerAppearance.isNotEmpty() || spinner.getSelectedItem() == null)
            return "";
        return spinner.getSelectedItem().toString();
    }

    /**
     * Selects the list item matching the value; for a comma separated value the last part is tried.
     * @param display value to set
     */
    @Override
    public void setValue(String display) {
        // Example: with selections [A, B, C], "B" selects index 1; "X,C" has no exact match, so
        // its last part "C" selects index 2; "X" leaves the selection unchanged.
        int selectionIndex = selections.indexOf(display);
        if (selectionIndex == -1) {
            String[] items = display.split(",");
            if (items.length > 0)
                selectionIndex = selections.indexOf(items[items.length - 1]);
        }
        if (selectionIndex != -1)
            spinner.setSelection(selectionIndex);
    }
    
    @Override
    public ActionSeries getOnValueChange(){
        // The listener is registered only when the spinner exists, so calling this before
        // createView returns the series without wiring it.
        if(onValueChangeActions.isNotInitialised())
            if(spinner != null)
                spinner.setOnItemSelectedListener(this);
        return onValueChangeActions;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(spinnerInitialized) {
            onValueChangeActions.perform();
        } else {
            spinnerInitialized = true;
        }
    }

    /**
     * Focus events come from SpinnerAppearance, not from a listener on this control.
     */
    @Override
    public ActionSeries getOnFocus() {
        return spinnerAppearance.getOnFocus();
    }

    @Override
    public ActionSeries getOnLoseFocus() {
        return spinnerAppearance.getOnLoseFocus();
    }

    @Override
    public boolean isEmptyRequired() {
        return isRequired() && isEmpty();
    }
}
