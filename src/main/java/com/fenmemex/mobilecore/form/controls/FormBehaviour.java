package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmemex.mobilecore.form.FormFragment;

/**
 * Button control behaviours for forms
 *
 */
public abstract class FormBehaviour extends Behaviour {

    /**
     * Returns the fragment tagged "form" from the activity behind the context.
     */
    protected FormFragment getForm(Context context) {
        return findForm(context);
    }

    /**
     * Finds the form fragment of the activity
     * @param context
     * @return
     */
    public static FormFragment findForm(Context context) {
        Context activity = getActivityContext(context);
        return (FormFragment) ((AppCompatActivity)activity).getSupportFragmentManager().findFragmentByTag("form");
    }

    /**
     * Find activity from the context.
     * @param context the context from which form should be found
     * @return activity context
     */
    public static Context getActivityContext(Context context) {
        if(context instanceof AppCompatActivity) {
            return context;
        } else {
            if(context instanceof ContextWrapper) {
                return getActivityContext(((ContextWrapper) context).getBaseContext());
            }
        }
        return context;
    }

}
