/*
 * Starts code scanning on the current form, but only when that form reports it can add a note.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;

import com.fenmemex.mobilecore.form.FormFragment;

public class ScanCodesBehaviour extends FormBehaviour {

    @Override
    public void performAction(Context context) {
        FormFragment form = getForm(context);
        if (form.canAddNote()) {
            form.scanCodes();
        }
    }
}
