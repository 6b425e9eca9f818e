package com.fenmemex.mobilecore.form.fields;

/* 	A field of type "fake" that only holds a value.
 */
public class FakeField extends Field {
    /**
     * A null value leaves the default empty value in place.
     */
    public FakeField(String name, FieldValue value) {
        super(name, 0, "", "fake");
        setValue(value);
    }
}
