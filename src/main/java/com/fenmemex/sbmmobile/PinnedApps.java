/*
 * Holds the app the user has chosen as the working context, in one static field shared by the
 * whole process. getSelectedApp fills the field on first use from the saved selection and swaps it
 * for the matching cached instance. setSelectedApp updates the field and persists the choice.
 * logOut clears only the in-memory copy.
 */
package com.fenmemex.sbmmobile;

import android.util.Log;

import com.fenmemex.mobilecore.client.NetInteract;

import java.util.ArrayList;

/**
 * Pinned apps which used to define context
 */
public class PinnedApps {

    /**
     * Lazily filled cache; null means nothing has been loaded since start or logOut.
     */
    private static ServerApp selectedApp;

    /**
     *  @return true if a non-empty app is selected.
     */
    public static boolean hasSelectedApp() {
        return selectedApp != null && !selectedApp.isEmpty();
    }

    public static ServerApp getSelectedApp(ServerApp all) {
        if (selectedApp != null) {
            return selectedApp;
        }
        // Without a logged-in user the per-user preference keys cannot be built, so the fallback
        // is returned and nothing is cached.
        if (!NetInteract.getInstance().isLogedIn()) {
            Log.e("getSelectedApp", "App with no logged in user requested!");
            return all;
        }

        ArrayList<ServerApp> cachedApps = ServerApp.getCachedApps();
        // Falls back to "all" when no selection was ever saved, so selectedApp can still be null
        // if "all" is null.
        selectedApp = ServerApp.loadSelectedApp(all);
        for (ServerApp serverApp : cachedApps) {
            if (serverApp.equals(selectedApp)) {
                selectedApp = serverApp;
                return selectedApp;
            }
        }
        // A saved selection with no group context is replaced by the first cached app when the
        // cache has entries, so the result is a real app or group from the list.
        if (selectedApp != null && !selectedApp.hasLocalContext() && cachedApps.size() > 0) {
            if (!selectedApp.equals(cachedApps.get(0))) {
                selectedApp = cachedApps.get(0);
            }
        }
        return selectedApp;
    }

    public static void setSelectedApp(ServerApp app) {
        // Compared with ServerApp.equals, so re-selecting the same group skips the preference
        // write; app must not be null.
        if (!app.equals(selectedApp)) {
            selectedApp = app;
            ServerApp.saveSelectedApp(app);
        }
    }

    public static void logOut() {
        selectedApp = null;
    }
}
