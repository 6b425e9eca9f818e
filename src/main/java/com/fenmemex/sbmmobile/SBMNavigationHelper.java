/*
 * Supplies the app-specific pieces the shared mobile core asks for through NavigationHelper. These
 * are the home, search and drawer fragments, the deep-link scheme and URL parser, and build flags.
 * initShellInfo is the only method that does network work. It fetches the branding info, loads the
 * theme and stores the result on the NetInteract singleton.
 */
package com.fenmemex.sbmmobile;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.NavigationHelper;
import com.fenmemex.mobilecore.client.JsonParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.ShellInfo;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.form.logic.LogicalAction;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;
import com.fenmemex.mobilecore.themes.SWCTheme;
import com.fenmemex.sbmmobile.client.SBMUrlParser;
import com.fenmemex.sbmmobile.dashboard.DashboardFragment;
import com.fenmemex.sbmmobile.dashboard.WelcomeFragment;
import com.fenmemex.sbmmobile.search.TabbedSearchFragment;
import com.fenmemex.sbmmobile.sidebar.SBMNavigationDrawer;

import java.util.Collections;
import java.util.List;

public class SBMNavigationHelper  implements NavigationHelper {

    @Override
    public Fragment getHomeFragment() {
        // Opens on the dashboard only when a dashboard id has been stored; otherwise the welcome
        // screen is shown.
        if (DashboardFragment.isSavedDashboard()) {
            return new DashboardFragment();
        }
        return new WelcomeFragment();
    }

    @Override
    public void prepareBeforeHomeScreen() {
        // Nothing to do
    }

    @Override
    public List<LogicalAction> getHardcodedLogic() {
        return Collections.emptyList();
    }

    @Override
    public UrlParser getUrlParser(Uri data) {
        return new SBMUrlParser(data);
    }

    @Override
    public boolean shwAddToQuickLinks() {
        return true;
    }

    @Override
    public boolean initShellInfo() {
        NetInteract client = NetInteract.getInstance();
        // The branding info is requested with SSO authentication.
        String json = client.requestText(UrlConstructor.getBrandingInfoURL(), NetInteract.AuthType.SSO);

        // Parsing runs even when the response is null; success is reported only through the return
        // value.
        final ShellInfo brandingInfo = JsonParser.getBrandingInfo(json);
        SWCTheme.loadTheme();
        client.setShellInfo(brandingInfo);
        // True when any response text came back, whether or not the branding could be parsed.
        return json != null;
    }

    @Override
    public Fragment getSearchFragment() {
        return new TabbedSearchFragment();
    }

    @Override
    public NavigationDrawer createNavigationDrawer() {
        return new SBMNavigationDrawer();
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public String getAppId() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getMobileSchema() {
        // URL scheme prefix under which this app's deep links are recognised.
        return "sbmmobile://";
    }
}
