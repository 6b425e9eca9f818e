/*
 * Two-state switch over the first two selection items. The text of item 0 picks the mapping: if it
 * is "(Not Checked)" (checkbox style), unchecked means item 0 and checked item 1; otherwise
 * checked means item 0 and unchecked item 1. createInnerView fixes the mapping and initial state,
 * the change listener relabels the switch and fires value-change actions, and getValue and
 * setValue translate between switch state and items. Items must therefore be set before
 * createInnerView, because the style is decided only there.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

import java.util.List;

public class BinaryField extends SelectionField implements
		OnFocusChangeListener {
	private static final String CHECKBOX_FIRST_VALUE = "(Not Checked)";
	Switch switchView;
	boolean isCheckBoxStyle = false;

	public BinaryField(String name, int fieldId, String display, String type) {
		super(name, fieldId, display, type);
	}

	@Override
	public View createInnerView(Context context) {
		this.context = context;
		switchView = (Switch) getLayoutInflater(context).inflate(
				R.layout.binary_field, null);
		switchView.setFocusable(true);
		switchView.setText(value.toString());

		if (readOnly) {
			switchView.setEnabled(false);
		}

		// With no items the switch keeps its default state and isCheckBoxStyle stays false.
		if ((items != null) && (items.size() > 0)) {
			// check first value
			isCheckBoxStyle = CHECKBOX_FIRST_VALUE.equals(items.get(0)
					.toString());
			if (isCheckBoxStyle) {
				if (items.get(0).equals(value)) {
					switchView.setChecked(false);
				} else {
					switchView.setChecked(true);
				}
			} else {
				if (items.get(0).equals(value)) {
					switchView.setChecked(true);
				} else {
					switchView.setChecked(false);
				}
			}
		}

		switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The label follows the item mapped to the new state; with a single item only the
				// direction that maps to item 0 relabels.
				if ((items != null) && (items.size() > 0)) {
					if (isCheckBoxStyle) {
						if (isChecked) {
							if (items.size() > 1) {
								buttonView.setText(items.get(1).toString());
							}
						} else {
							if (items.size() > 0) {
								buttonView.setText(items.get(0).toString());
							}
						}
					} else {
						if (isChecked) {
							if (items.size() > 0) {
								buttonView.setText(items.get(0).toString());
							}
						} else {
							if (items.size() > 1) {
								buttonView.setText(items.get(1).toString());
							}
						}
					}

					// Actions will be performed on any value change
					if (onValueChangeActions != null) {
						onValueChangeActions.perform();
					}
				}
			}
		});
		return switchView;
	}

	@Override
	public void setForeColor(int color) {
		switchView.setTextColor(color);
	}

	@Override
	public void setBackColor(int color) {
		switchView.setBackgroundColor(color);
	}

	@Override
	public void setItems(List<FieldValue> items) {
		super.setItems(items);
	}

	@Override
	public FieldValue getValue() {
		// Before the view exists, or with fewer than two items, the stored value is returned.
		// Otherwise two items are needed, because index 1 can be read.
		if ((switchView == null) || (items == null) || (items.size() < 2)) {
			return super.getValue();
		}
		if (isCheckBoxStyle) {
			if (switchView.isChecked()) {
				return items.get(1);
			} else {
				return items.get(0);
			}
		} else {
			if (switchView.isChecked()) {
				return items.get(0);
			} else {
				return items.get(1);
			}
		}
	}

	@Override
	public void setValue(FieldValue v) {
		// Before the view exists the value is stored directly; afterwards only the switch state
		// changes, and getValue derives the value from it.
		if (switchView == null) {
			super.setValue(v);
		} else if (v.isEmpty()) {
			// Unchecking means item 0 in checkbox style but item 1 otherwise.
			switchView.setChecked(false);
		} else {
			String vStr = v.toString();

			// "0" and "1" are accepted as item indexes
			if ((v instanceof SingleSelectionFieldValue)
					|| (!"0".equals(vStr) && !"1".equals(vStr))) {
				// The value is compared only with the current one, not looked up in items, so any
				// differing value flips the state.
				if (!v.equals(getValue())) {
					switchView.setChecked(!switchView.isChecked());
				}
			} else {
				// "1" always selects item 1 and "0" item 0: in the plain style "0" gives checked,
				// which maps to item 0, and in checkbox style "1" gives checked, which maps to
				// item 1.
				boolean checked = !"1".equals(vStr);
				checked = isCheckBoxStyle ? !checked : checked;
				switchView.setChecked(checked);
			}
		}
	}

	@Override
	public ActionSeries getOnFocus() {
		// The focus listener is attached lazily, which needs switchView from createInnerView.
		if (onFocusActions.isNotInitialised())
			switchView.setOnFocusChangeListener(this);
		return onFocusActions;
	}

	@Override
	public ActionSeries getOnLoseFocus() {
		if (onLoseFocusActions.isNotInitialised())
			switchView.setOnFocusChangeListener(this);
		return onLoseFocusActions;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			onFocusActions.perform();
		} else {
			onLoseFocusActions.perform();
		}
	}
}
