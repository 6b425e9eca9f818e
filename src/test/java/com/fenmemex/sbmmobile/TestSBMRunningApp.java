package com.fenmemex.sbmmobile;

import com.google.firebase.FirebaseApp;

/**
 * The application under Robolectric, which picks a class named Test&lt;application&gt; on its own. A device starts
 * the manifest's FirebaseInitProvider before the application's onCreate; Robolectric installs no content
 * providers, so this does the provider's work first, and SBMRunningApp then starts Crashlytics as it does on a
 * device.
 */
public class TestSBMRunningApp extends SBMRunningApp {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
