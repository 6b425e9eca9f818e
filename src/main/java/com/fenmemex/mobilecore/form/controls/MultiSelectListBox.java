package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSelectListBox extends ListBoxControl {

	/**
	 * the multiselect listbox the same as a regular listbox except we add a tap listener to the spinner
	 * to launch the multiple dialog mode, where we select multiple objects at the same time
	 *
	 * @param name
	 * @param display
	 */
	public MultiSelectListBox(String name, String display) {
		super(name, display);
	}

	/**
	 * Null until setCheckedItems or setValue runs; readers go through getCheckedItems or
	 * getDisplayValue, which treat null as no items.
	 */
	protected List<String> checkedItems = null;

	@Override
	public View createView(Context context) {
		// The spinner is not clickable or focusable, so the touch listener below gets the taps
		// instead of the spinner's own drop-down.
		View ret =  super.createView(context);
		// so that the spinner does not treat the view as focusable and block the tap events
		spinner.setClickable(false);
		spinner.setFocusable(false);
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				switch (event.getAction()) {
					// ACTION_UP opens the dialog and then falls through, so every event is
					// consumed and the spinner never reacts itself.
					case MotionEvent.ACTION_UP:
						// when the user releases his finger, we detect ACTION_UP
						onClick(v);
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_CANCEL:
					// we intercept here
					default:
						return true;
				}
			}
		});

		// Update the drop down
		String[] one = new String[] {getDisplayValue()};
		// The adapter holds one entry, the joined selection, so the closed spinner shows all
		// checked items as a single line.
		spinnerAppearance.setAdapter(context, one);

		return ret;
	}

	public List<String> getCheckedItems() {
		// The empty list is new on each call and is not stored, so adding to it does not change
		// checkedItems.
		if (checkedItems==null) {
			return new ArrayList<String>();
		}
		else {
			return checkedItems;
		}
	}

	public void setCheckedItems(List<String> items) {
		checkedItems = items;
		// Before createView there is no spinner to refresh; the items are kept and shown when the
		// view is built.
		if (spinner != null) {
			String[] one = new String[] {getDisplayValue()};
			spinnerAppearance.setAdapter(spinner.getContext(), one);
		}
	}

	public void onClick(View v) {
		// The activity behind the view's context must be an AppCompatActivity, or the cast throws.
		FragmentManager fm = ((AppCompatActivity) FormBehaviour.getActivityContext(v.getContext())).getSupportFragmentManager();
		Bundle args = new Bundle();
		// The fragment gets the control's name and title only, not the items.
		args.putString("title", display);
		args.putString("name", name);

		// create dialog to select multiple options and show it
		DialogFragment df = new MultiSelectControlFragment();
		df.setArguments(args);
		df.show(fm, "dialog");

	}

	public List<String> getSelections() {
		return selections;
	}

	public String getDisplayValue() {
		if (checkedItems == null || checkedItems.size() == 0) {
			return "";
		}
		// Joins with ", ", e.g. ["a", "b", "c"] gives "a, b, c".
		String str = checkedItems.get(0);
		for (int i=1; i < checkedItems.size(); i++) {
			String item = checkedItems.get(i);
			str = str + ", " + item;
		}

		return str;
	}

	@Override
	public void setValue(String value) {
		String[] items = value.split(",");
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(items));
		// Splitting an empty value gives one "" entry; it is removed so no blank item is checked.
		list.remove("");
		setCheckedItems(list);
	}

}
