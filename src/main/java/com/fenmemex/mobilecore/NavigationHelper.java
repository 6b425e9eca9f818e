/*
 * App-specific hooks that shared code reaches through RunningApp.getNavigationHelper(), such as
 * creating the navigation drawer and supplying the home fragment MainActivity falls back to when
 * routing intents.
 */
package com.fenmemex.mobilecore;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.form.logic.LogicalAction;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;

import java.util.List;

public interface NavigationHelper {
    NavigationDrawer createNavigationDrawer();
    Fragment getHomeFragment();
    Fragment getSearchFragment();
    String getAppId();
    boolean initShellInfo();
    void prepareBeforeHomeScreen();
    boolean isDebug();
    UrlParser getUrlParser(Uri uri);
    String getMobileSchema();
    boolean shwAddToQuickLinks();
    List<LogicalAction> getHardcodedLogic();
}
