/*
 * Click command that opens the note dialog of the activity's form fragment, but only when a form
 * exists and it allows adding notes.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;

import com.fenmemex.mobilecore.form.FormFragment;

public class AddNoteBehaviour extends FormBehaviour{

    @Override
    public void performAction(Context context) {
        FormFragment form = getForm(context);
        if(form != null && form.canAddNote()){
            form.startNoteDialog();
        }
    }
}
