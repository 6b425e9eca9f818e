/*
 * Keeps an ordered list of chosen FieldValue objects and gives the base class their comma-joined
 * text, while toString recomputes that text from the current list. toggleItem, updateValues and
 * the comparison methods work on the list in place, whereas getSelectedValues and getCopy hand out
 * shallow clones. The id helpers cast every element to SingleSelectionFieldValue.
 */
package com.fenmemex.mobilecore.form.fields;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionFieldValue extends FieldValue {

	@SuppressWarnings("unchecked")
	ArrayList<FieldValue> selectedValues;

	public MultiSelectionFieldValue(ArrayList<FieldValue> selectedValues) {
		super(toString(selectedValues));
		this.selectedValues = selectedValues;
	}

	public MultiSelectionFieldValue(FieldValue singleValue) {
		super(singleValue.toString());
		selectedValues = new ArrayList<>();
		selectedValues.add(singleValue);
	}
	
	public MultiSelectionFieldValue() {
		selectedValues = new ArrayList<>();
	}

	/**
	 * Joins element texts with ", ", so A, B, C gives "A, B, C"; a null or empty list gives "".
	 */
	public static String toString(ArrayList<FieldValue> selectedValues) {
		if (selectedValues == null || selectedValues.size() == 0)
			return "";
		String str = selectedValues.get(0).toString();
		for (int i = 1; i < selectedValues.size(); ++i) {
			str += ", " + selectedValues.get(i).toString();
		}
		return str;
	}
	
	/**
	 * Membership uses the elements' equals, so toggling an equal but distinct object removes the
	 * stored one.
	 */
	public void toggleItem(FieldValue fieldValue){
		if(selectedValues.contains(fieldValue)) selectedValues.remove(fieldValue);
		else selectedValues.add(fieldValue);
	}

	public boolean contains(FieldValue fieldValue){
		return selectedValues.contains(fieldValue);
	}
	
	@Override
	public String toString() {
		return toString(selectedValues);
	}

	public List<Integer> getIdList() {
		int num = selectedValues.size();
		List<Integer> idList = new ArrayList<>(num);
		for (int i = 0; i < num; i++)
			idList.add(((SingleSelectionFieldValue) selectedValues.get(i)).getId());
		return idList;
	}

	/**
	 * Ids are comma-joined with no trailing comma and every '-' becomes 'G', so ids 3 and -5 give
	 * "3,G5".
	 */
	public String getIdString() {
		int num = selectedValues.size();
		String strId = "";
		for (int i = 0; i < num; i++)
			strId += ((SingleSelectionFieldValue) selectedValues.get(i)).getId() + ((i == num-1) ? "" : ",");
		return strId.replace('-', 'G');
	}

	/**
	 * The copy gets its own list but shares the element objects with this instance.
	 */
	protected MultiSelectionFieldValue getCopy() {
		return new MultiSelectionFieldValue(getSelectedValues());
	}

	public ArrayList<FieldValue> getSelectedValues() {
		//noinspection unchecked
		return (ArrayList<FieldValue>) selectedValues.clone();
	}

	public boolean has(int id) {
		for (FieldValue val : selectedValues) {
			if (val instanceof SingleSelectionFieldValue)
				if (((SingleSelectionFieldValue) val).id == id)
					return true;
		}
		return false;
	}
	/**
	 * Swaps each selected element for the equal instance found in values, so the selection points
	 * at those objects; elements without a match stay as they are.
	 */
	public void updateValues(List<FieldValue> values){
		for (int i=0; i<selectedValues.size(); i++) {
			int index = values.indexOf(selectedValues.get(i));
			if (index >-1)
				selectedValues.set(i, values.get(index));
		}
	}

	/**
	 * A lone empty element, such as a SingleSelectionFieldValue with id 0 named "(None)", also
	 * makes the whole value empty.
	 */
	@Override
	public boolean isEmpty() {
		return selectedValues == null ||
				selectedValues.isEmpty() ||
				(selectedValues.size() == 1 && selectedValues.get(0).isEmpty());
	}

	/**
	 * An empty value fits any item list, even a null one; otherwise every selected element must be
	 * in items.
	 */
	public boolean canBeSetTo(List<FieldValue> items) {
		if (isEmpty())
			return true;
		if (items == null || items.isEmpty())
			return false;
		for (FieldValue fieldVal : selectedValues) {
			if (!items.contains(fieldVal))
				return false;
		}
		return true;
	}

	/**
	 * Compares in both directions, so order and repeats are ignored: [A, B] matches [B, A, A].
	 */
	@Override
	public boolean oneSideEquals(FieldValue other) {
		if (other instanceof MultiSelectionFieldValue)
			return selectedValues.containsAll(((MultiSelectionFieldValue)other).selectedValues) &&
					((MultiSelectionFieldValue)other).selectedValues.containsAll(selectedValues);
		else
			return super.oneSideEquals(other);
	}
}
