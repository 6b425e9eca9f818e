package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.widget.Toast;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintImpl;
import com.fenmemex.mobilecore.client.fingerprint.FingerprintInterface;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.form.fields.TextField;

/**
 * Box put first on a transition form whose item asks for authentication on submit: the user name
 * (prefilled with the logged-in user) and the password, sent with the submit as authUser and
 * authPassword. A password saved for fingerprint login is filled in when the finger is accepted.
 */
public class AuthGroupBox extends GroupBox {
    public static final String AUTH_USER = "authUser";
    public static final String AUTH_PASSWORD = "authPassword";

    private TextField userField;
    private TextField passwordField;
    private final FingerprintInterface fingerprint = new FingerprintImpl();

    public AuthGroupBox() {
        super("GroupBox");
    }

    public static AuthGroupBox create(TransitionFormFragment form) {
        Context context = form.getContext();
        AuthGroupBox box = new AuthGroupBox();
        box.setName("!AuthGroupBox");
        box.setDisplay(context.getString(R.string.auth_box_title));
        box.setForm(form);

        box.userField = new TextField(AUTH_USER, 0, context.getString(R.string.auth_box_user), "text", false);
        box.userField.setRequired(true);
        box.userField.setValue(NetInteract.getInstance().getUsernameWithDomain());
        box.userField.setForm(form);
        box.addItem(box.userField);

        box.passwordField = new TextField(AUTH_PASSWORD, 0, context.getString(R.string.auth_box_password), "text", false);
        box.passwordField.setPassword(true);
        box.passwordField.setRequired(true);
        box.passwordField.setForm(form);
        box.addItem(box.passwordField);
        return box;
    }

    /**
     * Listens for a finger when a password was saved for fingerprint login; an accepted finger
     * fills the password field.
     */
    public void authenticate(final Context context) {
        if (context == null || !fingerprint.isPasswordAvailable(context)) {
            return;
        }
        fingerprint.authenticate(context, new FingerprintInterface.FingerCallback() {
            @Override
            public void fail(CharSequence msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(String password) {
                if (password != null) {
                    passwordField.setValue(password);
                }
            }
        });
    }

    public void cancelAuthenticate() {
        fingerprint.cancelAuthenticate();
    }
}
