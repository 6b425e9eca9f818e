package com.fenmemex.mobilecore.form.fields;

import java.util.List;

/**
 * Classes which implement this interface could have items list.
 */
public interface ItemsSettable {

    /**
     * Sets items for a field
     *
     * @param items list of fieldValues
     */
    void setItems(List<FieldValue> items);
}
