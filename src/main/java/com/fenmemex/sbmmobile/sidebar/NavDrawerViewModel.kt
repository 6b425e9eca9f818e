/*
 * Backs the navigation drawer with LiveData for the app list, the selected app, left-menu content,
 * notification counts and a composite app-switcher state. Getters start loading lazily on first
 * access. Loads run on a cached thread pool through ServerAppsApi and NetInteract, and their
 * results are published with postValue. The app switcher is rebuilt by forever-observers whenever
 * one of its source LiveData changes. Busy flags stop duplicate concurrent loads, and clear()
 * resets state so the next getAppList call seeds again from the cache.
 */
package com.fenmemex.sbmmobile.sidebar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.homescreen.BaseElement
import com.fenmemex.sbmmobile.AppsListData
import com.fenmemex.sbmmobile.ServerApp
import com.fenmemex.sbmmobile.calendars.CalendarsMenuData
import com.fenmemex.sbmmobile.client.JsonNavigationParser
import com.fenmemex.sbmmobile.dashboard.DashboardElement
import java.util.concurrent.Executors

/**
 * Both collaborators default to the NetInteract singleton and an api built on it, and either can
 * be passed in instead.
 */
class NavDrawerViewModel internal constructor(
        private val netInteract: NetInteract = NetInteract.getInstance(),
        private val api: ServerAppsApi = ServerAppsApi(netInteract)
) : ViewModel() {

    /**
     * Set once getAppList has shown the cached list and started a background reload while logged
     * in; clear() resets it.
     */
    private var initialized: Boolean = false
    /**
     * Each busy flag stays true from task submission until the task's finally block runs, so a
     * second request during a load is dropped.
     */
    private var leftMenuIsLoading = false
    private var appListIsLoading = false
    /**
     * Shared by getShowDashboardsLiveData and getCalendarsLiveData, so whichever is called first
     * registers the one selected-app observer that reloads the left menu.
     */
    private var selectedAppObserved = false
    private val executor = Executors.newCachedThreadPool()

    var appSwitcher = MutableLiveData<AppSwitcher>()
    var selectedApp = MutableLiveData<ServerApp>()
    var appsList = MutableLiveData<ArrayList<ServerApp>>()
    var dashboards = MutableLiveData<ArrayList<DashboardElement>>()
    var favoriteReports = MutableLiveData<ArrayList<BaseElement>>()
    var showDashboards = MutableLiveData<Boolean>()
    var showCalendars = MutableLiveData<CalendarsMenuData>()
    var noifications = MutableLiveData<NotificationsCount>()

    /**
     * Touches .value and observeForever, so it must run on the main thread. Each subscriber
     * rebuilds the switcher, overriding only the field that changed and taking the rest from
     * current values.
     */
    fun getAppSwitcherLiveData(): LiveData<AppSwitcher> {
        if (appSwitcher.value == null) {
            appSwitcher.value = collapsedAppSwitcher()
            getAppList().observeForever {
                // App-list updates are applied only while the switcher is expanded.
                if (appSwitcher.value?.expanded == true) {
                    appSwitcher.postValue(newAppSwitcher(list = it))
                }
            }
            getSelectedAppLiveData().observeForever { app ->
                appSwitcher.postValue(
                        newAppSwitcher(app = app)
                )
            }
            getShowDashboardsLiveData().observeForever { showD ->
                appSwitcher.postValue(
                        newAppSwitcher(showD = showD)
                )
            }
            // Observes showCalendars directly, unlike getCalendarsLiveData, so no selected-app
            // observer is registered here.
            showCalendars.observeForever { showC ->
                appSwitcher.postValue(
                        newAppSwitcher(showC = showC.show)
                )
            }
        }
        return appSwitcher
    }

    /**
     * The first logged-in call shows cached apps at once and refreshes them in the background.
     * Otherwise an unset list becomes just the "more" entry, because updateApps on an empty list
     * with no app appends only moreApp.
     */
    fun getAppList(): LiveData<ArrayList<ServerApp>> {
        if (!initialized && netInteract.isLogedIn) {
            appsList.value = getAppsListFromCache(selectedApp.value)
            loadAppListAsync()
            initialized = true
        } else if (appsList.value == null) {
            appsList.value = updateApps(arrayListOf(), null)
        }
        return appsList
    }

    fun getSelectedAppLiveData(): LiveData<ServerApp> {
        // Falls back to the persisted selection only when logged in; otherwise the value may stay
        // null.
        if (selectedApp.value == null && netInteract.isLogedIn) {
            selectedApp.value = api.getSelectedApp()
        }
        return selectedApp
    }

    fun getDashboardsLiveData(): LiveData<ArrayList<DashboardElement>> {
        // Dashboards and favourite reports share one left-menu load that fills both.
        if (dashboards.value == null) {
            loadLeftMenuAsync()
        }
        return dashboards
    }

    fun getFavoriteReportsLiveData(): LiveData<ArrayList<BaseElement>> {
        if (favoriteReports.value == null) {
            loadLeftMenuAsync()
        }
        return favoriteReports
    }

    fun getShowDashboardsLiveData(): LiveData<Boolean> {
        if (showDashboards.value == null && !selectedAppObserved) {
            selectedAppObserved = true
            // A new observer immediately receives the current selection if one is set, so this can
            // trigger a load right away as well as on every later non-empty selection.
            getSelectedAppLiveData().observeForever { app ->
                if (app != null && !app.isEmpty) {
                    loadLeftMenuAsync()
                }
            }
        }
        return showDashboards
    }

    fun getCalendarsLiveData(): LiveData<CalendarsMenuData> {
        if (showCalendars.value == null && !selectedAppObserved) {
            selectedAppObserved = true
            getSelectedAppLiveData().observeForever { app ->
                if (app != null && !app.isEmpty) {
                    loadLeftMenuAsync()
                }
            }
        }
        return showCalendars
    }

    fun getNotificationsLiveData(): LiveData<NotificationsCount> {
        if (noifications.value == null) {
            noifications.value = NotificationsCount.NoInfo
            refreshNotificationAsync()
        }
        return noifications
    }

    fun refreshNotificationAsync() {
        // Refreshing doubles as the in-flight guard, and it is set on the calling thread before
        // the task is queued.
        if (noifications.value != NotificationsCount.Refreshing && netInteract.isLogedIn) {
            noifications.value = NotificationsCount.Refreshing
            executor.submit {
                try {
                    refreshNotification()
                } catch (e: Exception) {
                    noifications.postValue(NotificationsCount.NoInfo)
                }
            }
        }
    }

    private fun refreshNotification() {
        val count = JsonNavigationParser.notificationsCount(netInteract.requestText("/commonsvc/workcenter/notification/countAllUnread", NetInteract.AuthType.SSO))
        // The parser's negative count is treated as no information.
        val value = if (count < 0) NotificationsCount.NoInfo else NotificationsCount.Count(count)
        // The value is normally still Refreshing here, so a result is usually posted.
        if (noifications.value != value) {
            noifications.postValue(value)
        }
    }

    private fun loadAppListAsync() {
        if (appListIsLoading) return
        appListIsLoading = true
        executor.submit {
            try {
                loadApplicationList()
            } finally {
                // The flag is cleared even when the load throws; the exception stays inside the
                // Future returned by submit.
                appListIsLoading = false
            }
        }
    }

    /**
     * Runs on a worker thread. A null app list aborts without touching the LiveData.
     */
    fun loadApplicationList() {
        val data: AppsListData = api.loadAppList()

        val apps = data.apps ?: return

        // Auto-selects only when the stored selection is the empty placeholder, not when it is
        // null.
        if (!apps.isEmpty() && selectedApp.value?.isEmpty == true) {
            // Choose and persist first app as selected if there are no selected yet
            api.saveSelectedApp(apps[0])
            selectedApp.postValue(apps[0])
        }
        // The selection is flagged to show the unsupported message, persisted and republished, and
        // calendars are hidden.
        if (data.emptyBecauseOfUnsupported()) {
            selectedApp.value?.let {
                it.setShowUnsupportedMessage(true)
                api.saveSelectedApp(it)
                selectedApp.postValue(it)
            }
            showCalendars.postValue(CalendarsMenuData(false))
        }
        // updateApps mutates apps in place, appending the selection and the "more" entry.
        appsList.postValue(updateApps(apps, selectedApp.value))
    }

    private fun loadLeftMenuAsync() {
        if (leftMenuIsLoading) return
        leftMenuIsLoading = true
        executor.submit {
            try {
                loadLeftMenu()
            } finally {
                leftMenuIsLoading = false
            }
        }
    }

    fun loadLeftMenu() {
        // Uses the live selection first. When logged in, it falls back to the persisted one and
        // also publishes it; otherwise it stops.
        val app = selectedApp.value
                ?: (if (netInteract.isLogedIn) api.getSelectedApp()?.also { selectedApp.postValue(it) } else null)
                ?: return

        // One response feeds all four left-menu LiveData values.
        val data = api.loadLeftMenu(app)
        dashboards.postValue(data.dashboards)
        favoriteReports.postValue(data.reports)
        showDashboards.postValue(data.showDashboards)
        showCalendars.postValue(data.showCalendars)
    }

    fun selectApp(app: ServerApp) {
        // Reselecting the same app does nothing.
        if (app != selectedApp.value) {
            api.saveSelectedApp(app)
            // Left-menu values are nulled before the new app is published, so getters reload them
            // and the switcher rebuild sees null flags, which default to true.
            dashboards.value = null
            favoriteReports.value = null
            showDashboards.value = null
            selectedApp.value = app
            // The list comes from the cache, with the new app appended if it is absent.
            appsList.postValue(getAppsListFromCache(app))
        }
    }

    fun clear() {
        initialized = false
        appsList.value = arrayListOf()
        selectedApp.value = null
        dashboards.value = null
        favoriteReports.value = null
        showDashboards.value = null
        // A null switcher makes the next getAppSwitcherLiveData call initialise it again.
        appSwitcher.value = null
    }

    fun clearDashboards() {
        dashboards.value = null
    }

    override fun onCleared() {
        // Stops new submissions; tasks already running continue.
        executor.shutdown()
        super.onCleared()
    }

    fun onShellInfoChanged() {
        if (netInteract.isLogedIn) {
            loadAppListAsync()
        }
    }

    fun toggleAppSwitcher() {
        // A switcher that is null or collapsed expands; an expanded one collapses.
        this.appSwitcher.value = when (appSwitcher.value?.expanded) {
            true -> collapsedAppSwitcher()
            false, null -> expandedAppSwitcher()
        }
    }

    private fun expandedAppSwitcher() = newAppSwitcher(expanded = true)

    private fun collapsedAppSwitcher() = newAppSwitcher(expanded = false)

    fun startAppSwitcher() {
        appSwitcher.value = expandedAppSwitcher()
    }

    fun endAppSwitcher() {
        if (appSwitcher.value?.expanded == true) {
            appSwitcher.value = collapsedAppSwitcher()
        }
    }

    /**
     * Each parameter defaults to the current LiveData value. Null flags become true, so an
     * unloaded menu shows both dashboards and calendars.
     */
    private fun newAppSwitcher(
            expanded: Boolean = appSwitcher.value?.expanded ?: false,
            list: ArrayList<ServerApp>? = appsList.value,
            app: ServerApp? = selectedApp.value,
            showD: Boolean? = showDashboards.value,
            showC: Boolean? = showCalendars.value?.show
    ) = AppSwitcher(
            expanded,
            list,
            app,
            showD ?: true,
            showC ?: true
    )

    /**
     * Sets and saves selected app, returns the tapped app and whether it differs from the selected one,
     * null if the switcher is collapsed
     */
    fun selectAppFromList(position: Int): Pair<ServerApp?, Boolean> {
        var customApp = false
        // Requires getAppSwitcherLiveData to have run first, or the non-null assertion throws.
        return if (appSwitcher.value!!.expanded) {
            // An out-of-range position throws. A null list yields a null app, reported with
            // customApp true when a selection exists.
            val app = appSwitcher.value?.list?.get(position)
            customApp = app != selectedApp.value
            // id -1 marks the "more" entry, which is not a real app
            if (app != null && app.id != -1) {
                selectApp(app)
            }
            // The switcher always collapses after a tap while expanded.
            toggleAppSwitcher()
            Pair(app, customApp)
        } else {
            Pair(null, false)
        }
    }

    private fun getAppsListFromCache(app: ServerApp?): ArrayList<ServerApp> {
        return updateApps(api.getCachedApps(), app)
    }

    /**
     * Returns the same list it was given. For example, [A,B] with C selected becomes [A,B,C,more],
     * and a second call leaves it unchanged because C is present and the last id is -1.
     */
    fun updateApps(apps: ArrayList<ServerApp>, selectedApp: ServerApp?) = apps.also {
        if (!it.contains(selectedApp) && selectedApp != null && !selectedApp.isEmpty) {
            it.add(selectedApp)
        }
        if (apps.isEmpty() || apps.last().id != -1) {
            it.add(api.moreApp())
        }
    }

    data class AppSwitcher(
            val expanded: Boolean = false,
            val list: ArrayList<ServerApp>?,
            val app: ServerApp?,
            val showDashboards: Boolean? = true,
            val showCalendars: Boolean? = true
    ) {
        /**
         * Returns -1 when there is no app, the app is empty, the list is null or the app is not in
         * the list.
         */
        fun selectedAppIndex(): Int =
                if (app == null || app.isEmpty) -1 else list?.indexOf(app) ?: -1

        /**
         * A null flag counts as shown.
         */
        fun showDashboards() = showDashboards ?: true

        fun showCalendars() = showCalendars ?: true
    }
}
