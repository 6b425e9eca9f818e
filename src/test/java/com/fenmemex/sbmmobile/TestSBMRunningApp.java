package com.fenmemex.sbmmobile;

import com.google.firebase.FirebaseApp;

/**
 * The application under Robolectric, which picks a class named Test&lt;application&gt; on its own. A device starts
 * the manifest's FirebaseInitProvider before the application's onCreate; Robolectric installs no content
 * providers, so this does the provider's work first, and SBMRunningApp then starts Crashlytics as it does on a
 * device. Its automatic data collection is off under tests (the flag that setCrashlyticsCollectionEnabled(false)
 * keeps), so it fetches no settings from its host and sends nothing.
 */
public class TestSBMRunningApp extends SBMRunningApp {
    @Override
    public void onCreate() {
        getSharedPreferences("com.google.firebase.crashlytics", MODE_PRIVATE).edit()
                .putBoolean("firebase_crashlytics_collection_enabled", false).commit();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
