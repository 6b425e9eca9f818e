/*
 * Installs the SBM navigation helper once the base application has been created, and turns on
 * hiding of unsupported apps. Crash reporting starts in release builds, and in debug builds only
 * when a crash-report user exists.
 */
package com.fenmemex.sbmmobile;

import com.fenmemex.mobilecore.RunningApp;

public class SBMRunningApp extends RunningApp {
    @Override
    public void onCreate() {
        super.onCreate();
        navigationHelper = new SBMNavigationHelper();
        hideUnsupportedApps = true;
        if (!navigationHelper.isDebug() || hasCrashlyticsUser()) {
            initCrashlytics();
        }
    }
}
