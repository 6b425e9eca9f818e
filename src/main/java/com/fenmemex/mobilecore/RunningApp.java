/*
 * Initializes the Cyanea theming library at startup and holds process-wide static state for the
 * rest of the app: the application context, a navigation helper that other code sets, a flag for
 * hiding unsupported apps, and a Crashlytics handle. The context is null until onCreate runs, and
 * the Crashlytics handle stays null until initCrashlytics is called. The base hasCrashlyticsUser
 * returns false, so setUserId is skipped unless a subclass overrides it.
 */
package com.fenmemex.mobilecore;

import android.app.Application;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.cyanea.Cyanea;

public class RunningApp extends Application {
    public static Context appContext;
    protected static NavigationHelper navigationHelper;
    protected static boolean hideUnsupportedApps;
    protected static FirebaseCrashlytics crashlytics;

    @Override
    public void onCreate() {
        super.onCreate();
        Cyanea.init(this, getResources());
        appContext = getApplicationContext();
        hideUnsupportedApps = false;
    }

    public static Context getContext() {
        return appContext;
    }

    public static NavigationHelper getNavigationHelper() {
        return navigationHelper;
    }

    public static void setNavigationHelper(NavigationHelper navHelper) {
        navigationHelper = navHelper;
    }

    public static boolean hideUnsupportedApps() {
        return hideUnsupportedApps;
    }

    protected void initCrashlytics() {
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        if (hasCrashlyticsUser())
            crashlytics.setUserId("null");
    }

    public static FirebaseCrashlytics getCrashlytics() {
        return crashlytics;
    }

    protected boolean hasCrashlyticsUser() {
        return false;
    }
}
