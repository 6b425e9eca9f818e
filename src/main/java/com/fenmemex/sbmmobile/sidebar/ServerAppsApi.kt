/*
 * Fetches the server app list and a chosen app's left-menu content over SSO-authenticated
 * requests, and keeps the selected app through PinnedApps. loadAppList parses the app list and
 * caches the raw JSON only when the list is non-empty. loadLeftMenu parses dashboards, favorite
 * reports, the dashboards flag and calendars from one response. All methods are open and the
 * network client comes through the constructor, so callers can substitute either.
 */
package com.fenmemex.sbmmobile.sidebar

import android.content.Context

import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.homescreen.BaseElement
import com.fenmemex.sbmmobile.AppsListData
import com.fenmemex.sbmmobile.PinnedApps
import com.fenmemex.sbmmobile.R
import com.fenmemex.sbmmobile.ServerApp
import com.fenmemex.sbmmobile.calendars.CalendarsMenuData
import com.fenmemex.sbmmobile.client.JsonNavigationParser
import com.fenmemex.sbmmobile.dashboard.DashboardElement

open class ServerAppsApi(val netInteract: NetInteract = NetInteract.getInstance()) {

    open fun saveSelectedApp(app: ServerApp) {
        PinnedApps.setSelectedApp(app)
    }

    open fun getSelectedApp(): ServerApp {
        // noApp() supplies the fallback value handed to PinnedApps.
        return PinnedApps.getSelectedApp(noApp())
    }

    open fun noApp() = ServerApp(context.getString(R.string.no_app_title), -2)
    open fun moreApp() = ServerApp(context.getString(R.string.more_apps), ServerApp.LOAD_MORE_ID)


    /**
     * This is looked up from RunningApp on every access, so this object holds no context of its
     * own.
     */
    private val context: Context
        get() = RunningApp.getContext()

    /**
     * @return the apps loaded from the server, or an empty [AppsListData]
     * if the request returns nothing
     */
    open fun loadAppList(): AppsListData {
        // The mobile=true query is added only when unsupported apps should be hidden.
        val uri = "/commonsvc/workcenter/menuItem/top" +
                (if (RunningApp.hideUnsupportedApps()) "?mobile=true" else "")
        val jsonResponse = netInteract.requestText(uri, NetInteract.AuthType.SSO)

        if (jsonResponse != null) {
            val list = JsonNavigationParser.getServerApps(jsonResponse)

            // Caching only non-empty lists stops an empty reply from overwriting a previously
            // cached list, while the parsed list is returned either way.
            if (list.apps != null && !list.apps.isEmpty()) {
                ServerApp.saveAppsListJson(jsonResponse)
            }

            return list
        } else {
            // A null response yields an AppsListData with null apps rather than throwing.
            return AppsListData(null)
        }
    }

    open fun getCachedApps(): java.util.ArrayList<ServerApp> = ServerApp.getCachedApps()

    open fun loadLeftMenu(app: ServerApp?): LeftMenuData {
        // A null app gives a null URI, which is passed straight to requestText.
        val uri = app?.appInfoURL
        val jsonResponse = netInteract.requestText(uri, NetInteract.AuthType.SSO)
        if (jsonResponse != null) {
            val dashboards = JsonNavigationParser.parseDashboardsList(jsonResponse)
            val reports = JsonNavigationParser.parseFavoriteReports(jsonResponse)
            val hasDashboards = JsonNavigationParser.hasDashboards(jsonResponse)
            val calendarsMenuData = JsonNavigationParser.getCalendars(jsonResponse)
            return LeftMenuData(dashboards, reports, hasDashboards, calendarsMenuData)
        } else {
            // With no response, the defaults leave showDashboards true and an empty
            // CalendarsMenuData.
            return LeftMenuData(null, null)
        }
    }


    data class LeftMenuData(
            val dashboards: java.util.ArrayList<DashboardElement>? = null,
            val reports: java.util.ArrayList<BaseElement>? = null,
            val showDashboards: Boolean = true,
            val showCalendars: CalendarsMenuData = CalendarsMenuData())
}
