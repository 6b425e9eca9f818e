/*
 * Base for behaviours that need a TransitionFormFragment: the context version looks up the form
 * and calls the subclass's typed performAction only when the form is one; otherwise it logs an
 * error.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.util.Log;

import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.TransitionFormFragment;

public abstract class TransitionFormBehavior extends FormBehaviour {

    protected abstract void performAction(TransitionFormFragment form);

    @Override
    public void performAction(Context context) {
        FormFragment form = getForm(context);
        if (form instanceof TransitionFormFragment) {
            performAction((TransitionFormFragment) form);
        }else {
            Log.e("logic", getClass().getName()+" behaviour cant execute");
        }

    }
}
