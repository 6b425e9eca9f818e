/*
 * Represents one selectable item by an int id and a display name; hashCode and oneSideEquals use
 * only the id, so values with the same id but different names match. isDefault marks the item that
 * SelectionField.selectDefault picks, and isEmpty also treats id NO_ID named "(None)" as empty.
 */
package com.fenmemex.mobilecore.form.fields;

public class SingleSelectionFieldValue extends FieldValue {

	public static final int NO_ID = 0;

	int id;
	String uuid = null;
	boolean isDefault = false;
	boolean isGroup = false;

	public SingleSelectionFieldValue(int id, String name) {
		super(name);
		this.id = id;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setUuid(String uuId) {
		this.uuid = uuId;
	}
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean oneSideEquals(FieldValue other) {
		return other != null && other instanceof SingleSelectionFieldValue && id == ((SingleSelectionFieldValue)other).id;
	}

	public int getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty() || (id == NO_ID && name.equals("(None)"));
	}

	public boolean isGroup() { return isGroup; }

	public void setGroup(boolean group) {	isGroup = group;	}

	public boolean isMoreThan250() {
		return id == -1000;
	}
}
