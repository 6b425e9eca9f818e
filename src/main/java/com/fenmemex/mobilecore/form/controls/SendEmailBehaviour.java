/*
 * Asks the form found from the triggering context to send an email.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;

import com.fenmemex.mobilecore.form.FormFragment;

public class SendEmailBehaviour extends FormBehaviour {

    @Override
    public void performAction(Context context) {
        FormFragment form = getForm(context);
        form.sendEmail();
    }
}
