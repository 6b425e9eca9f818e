package com.fenmemex.mobilecore.offline.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Makes the Authenticator known to the system for the sync account type (meta-data
 * android.accounts.AccountAuthenticator -> @xml/authenticator); without it
 * AccountManager.addAccountExplicitly refuses the account.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
