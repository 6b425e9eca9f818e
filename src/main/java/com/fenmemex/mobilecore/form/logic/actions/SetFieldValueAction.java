/*
 * Writes a FieldValue into a target field. init binds the value to the form and drops the target
 * for read-only fields of the listed types and for attachment fields, logging each case. Execution
 * evaluates the value on each run, and when a selection field reports that a non-empty value
 * cannot be set, it asks that field to request its items.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.fields.AttachmentField;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.SelectionField;

import java.util.Arrays;
import java.util.List;

/**
 * Action to set new attribute value
 */
public class SetFieldValueAction extends FormItemAction {

    /**
     * Types that init rejects only when the field is read-only; writable fields of these types
     * keep their target.
     */
    private final static List<String> NOT_APPLICABLE_TYPES = Arrays.asList("selection", "relational", "subrelational", "multirelational", "state", "folder", "user",
            "multiselection", "multigroup", "multiusergroup", "binary", "project", "datetime", "duration", "time", "date");

    FieldValue value;

    public SetFieldValueAction(FieldValue value) {
        this.value = value;
    }

    @Override
    public void init(FormFragment form) {
        super.init(form);
        value.init(form);
        // The null check covers the case where the inherited init found no item, so isReadOnly is
        // never called on null.
        if (formItem != null && getFormItem().isReadOnly()) {
            // For example, a read-only field of type "date" loses its target, while a read-only
            // field whose type is not in this list keeps it.
            if (NOT_APPLICABLE_TYPES.contains(getFormItem().getType())) {
                // setValue action is not applicable for this control type
                this.formItem = null;
                Log.e("logic", itemName + " not applicable for setValue action");
            }
        }
        // Attachment fields are rejected whether or not they are read-only.
        if (formItem instanceof AttachmentField) {
            // setValue action is not applicable for this control type
            this.formItem = null;
            Log.w("logic", itemName + " not applicable for setValue action");
        }
    }

    public FieldValue getValue() {
        // evaluate() runs on every call, so the result is not cached between executions.
        return value.evaluate();
    }

    @Override
    public void safeExecute() {
        getFormItem().setValue(getValue());

        // Only a non-empty value triggers requestItems, and only when the selection field reports
        // through valueCanNotBeSet that the value could not be applied.
        if (!value.isEmpty() && getFormItem() instanceof SelectionField) {
            SelectionField selectionField = (SelectionField) getFormItem();
            if (selectionField.valueCanNotBeSet()) {
                ((SelectionField) getFormItem()).requestItems();
            }
        }
    }

    @Override
    protected Field getFormItem() {
        // Narrows the inherited getter to Field; init's read-only and type checks and safeExecute
        // rely on this cast.
        return (Field) super.getFormItem();
    }

}
