/*
 * Plain text value: name holds the text, the constructors turn null into "", and an empty name
 * means the value is empty. Subclasses add state, such as a calendar, and refine toString,
 * submitString and isEmpty.
 */
package com.fenmemex.mobilecore.form.fields;

import com.fenmemex.mobilecore.form.FormFragment;

public class FieldValue implements Cloneable {

	@Override
	public String toString() {
		return name;
	}

	public String submitString() {
		return toString();
	}

	public boolean isEmpty() {
		return "".equals(name);
	}

	public FieldValue() {
		name = "";
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof FieldValue) {
			FieldValue o = (FieldValue) other;
			// Checking both directions keeps equality symmetric when a subclass's oneSideEquals
			// adds conditions.
			return this.oneSideEquals(o) && o.oneSideEquals(this);
		}
		// Objects that are not a FieldValue fall to identity comparison and are never equal here.
		return super.equals(other);
	}

	public boolean oneSideEquals(FieldValue o) {
		return this.name.equals(o.name);
	}

	protected String name;

	public FieldValue(String str) {
		if (str == null) {
			name = "";
		} else {
			name = str;
		}
	}

	public String getName() {
		return name;
	}

	public void init(FormFragment formFragment) {
	}

	public FieldValue evaluate() {
		return this;
	}
	
}
