/*
 * Base for actions aimed at one form item: execute runs the subclass's safeExecute only when
 * isAvailable passes, and otherwise logs an error naming the item.
 */
package com.fenmemex.mobilecore.form.logic.actions;

import android.util.Log;

import com.fenmemex.mobilecore.form.logic.FormItemHolder;

public abstract class FormItemAction extends FormItemHolder implements Action {
    @Override
    public void execute() {
        if (isAvailable()) {
            safeExecute();
        } else {
            Log.e("logic", itemName + " action cant execute");
        }
    }

    protected abstract void safeExecute();
}
