/*
 * Click command that opens the URL dialog of the activity's form fragment, and does nothing when
 * no form is found.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;

import com.fenmemex.mobilecore.form.FormFragment;

public class AddURLBehaviour extends FormBehaviour{

    @Override
    public void performAction(Context context) {
        FormFragment form = getForm(context);
        if(form != null){
            form.startUrlDialog();
        }
    }
}
