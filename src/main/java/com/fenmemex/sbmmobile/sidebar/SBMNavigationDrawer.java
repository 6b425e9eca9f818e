/*
 * Builds the app's side menu and switches it between a list of menu actions and a list of server
 * apps to choose from. A NavDrawerViewModel taken from the activity holds the switcher state.
 * Tapping the context label toggles that state, and the observer updateAppSwitcherView then either
 * puts a PinnedAppsAdapter of apps on the list or rebuilds the menu adapter for the chosen app.
 * Item clicks go first to the view model's app selection and reach the base drawer only when no
 * app was picked. The view model is set in onActivityCreated, and drawer callbacks, shell updates
 * and notification refreshes all dereference it, so none of them may come earlier.
 */
package com.fenmemex.sbmmobile.sidebar;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.PrefsFragment;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.admin.RuntimeStatisticsFragment;
import com.fenmemex.mobilecore.admin.SystemAnalyticsFragment;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.ShellInfo;
import com.fenmemex.mobilecore.homescreen.CustomItem;
import com.fenmemex.mobilecore.homescreen.GenericSideMenuAdapter;
import com.fenmemex.mobilecore.homescreen.NavDrawerItem;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;
import com.fenmemex.mobilecore.homescreen.OfflineNavDrawerItem;
import com.fenmemex.mobilecore.homescreen.OpenFragmentItem;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.mobilecore.themes.SWCTheme;
import com.fenmemex.sbmmobile.MoreAppsList;
import com.fenmemex.sbmmobile.PinnedApps;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.ServerApp;
import com.fenmemex.sbmmobile.calendars.CalendarsFragment;
import com.fenmemex.sbmmobile.notifications.NotificationsFragment;
import com.fenmemex.sbmmobile.reports.TabbedReportCenterFragment;
import com.fenmemex.sbmmobile.search.TabbedSearchFragment;
import com.fenmemex.sbmmobile.submitmenu.TabbedSubmitFragment;
import com.fenmemex.sbmmobile.wcfolders.QuickLinksFragment;

import java.util.ArrayList;

import kotlin.Pair;

public class SBMNavigationDrawer extends NavigationDrawer {
    private TextView contextSwitcher;
    private NavDrawerViewModel viewModel;

    @Override
    protected GenericSideMenuAdapter createMenuAdapter() {
        // The base drawer's default menu shows the dashboard, reports and calendars entries.
        return createMenuAdapter(true, true, true);
    }

    private GenericSideMenuAdapter createMenuAdapter(boolean showDashboards, boolean showReports, boolean showCalendars) {
        // The inherited currentIndex is handed over so the adapter can mark the current row.
        return new SBMNavDrawerAdapter(getActivity(), createMenuList(showDashboards, showReports, showCalendars), currentIndex);
    }

    /**
     * Order matters: getFirstAvailableFragment performs the item at index 0. With dashboards that
     * is the dashboard item. Without dashboards but with reports it is reports. With neither it is
     * submit.
     */
    private @NonNull ArrayList<NavDrawerItem> createMenuList(boolean showDashboards, boolean showReports, boolean showCalendars) {
        ArrayList<NavDrawerItem> list = new ArrayList<> ();
        if (showDashboards) {
            list.add(new DashboardNavDrawerItem(R.string.dashboard, R.drawable.ic_bookmark_border_white_24dp));
        }
        if (showReports) {
            list.add(new OpenFragmentItem(R.string.reports, R.drawable.ic_data_usage_nav_bar_24dp, TabbedReportCenterFragment.class));
        }
        list.add(new OpenFragmentItem(R.string.submit_item, R.drawable.ic_add_nav_bar_24dp, TabbedSubmitFragment.class));
        list.add(new OpenFragmentItem(R.string.search_items, R.drawable.ic_search_nav_bar_24dp, TabbedSearchFragment.class));
        list.add(new OpenFragmentItem(R.string.notifications, R.drawable.ic_notifications_none_nav_bar_24dp, NotificationsFragment.class));
        if (showCalendars) {
            list.add(new OpenFragmentItem(R.string.calendars, R.drawable.ic_calendar_white_24dp, CalendarsFragment.class));
        }
        list.add(new OpenFragmentItem(R.string.quick_links, R.drawable.ic_link_rotated, QuickLinksFragment.class));
        // A CustomItem with zero text, zero icon and no action acts as a divider row.
        list.add(new CustomItem(0, 0, null)); // separator
        // The two monitoring entries depend on server flags read from the NetInteract singleton
        // each time the list is built.
        if (NetInteract.getInstance().getShowRTMonitoring()) {
            list.add(new OpenFragmentItem(R.string.system_analytics, R.drawable.ic_monitoring_padding, SystemAnalyticsFragment.class));
        }
        if (NetInteract.getInstance().getShowRTStatistics()) {
            list.add(new OpenFragmentItem(R.string.runtime_statistics, R.drawable.ic_statistics_padding, RuntimeStatisticsFragment.class));
        }
        list.add(new OfflineNavDrawerItem(getActivity()));
        list.add(new CustomItem(0, 0, null)); // separator
        list.add(new OpenFragmentItem(R.string.settings, R.drawable.ic_settings, PrefsFragment.class));
        list.add(new CustomItem(R.string.send_feedback, R.drawable.ic_chat_white_24dp, this::sendFeedback));
        list.add(new CustomItem(R.string.logout, R.drawable.ic_action_not_secure, this::beginLogOut));
        if (isDebug()) {
            list.add(new CustomItem(R.string.test_action, R.drawable.ic_check, this::showDebugMenu));
        }
        return list;
    }

    /**
     * onItemClick runs in both modes, so the app-selection check must come before the base menu
     * handling.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reset first so that only this click can set a target for navigate().
        fragmentToOpen = null;
        // The view model decides whether this position picks an app. A non-null app consumes the
        // click, and the base menu action is skipped.
        if (selectAppFromList(position)) return;
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        // Each time the drawer closes, the view model is told to end the app switcher.
        viewModel.endAppSwitcher();
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        // The unread count is fetched again on each open; the result comes back through the
        // notifications observer.
        refreshNotificationCount();
    }

    @Override
    public void onCreateView(View view) {
        super.onCreateView(view);
        // Looked up here because onActivityCreated and the switcher methods all use this view.
        contextSwitcher = view.findViewById(R.id.context_spinner);
    }

    @Override
    public void onActivityCreated(FragmentActivity activity, Bundle savedInstanceState) {
        super.onActivityCreated(activity, savedInstanceState);
        // The lambda reads viewModel only when clicked, so it can be registered before
        // setViewModel runs.
        contextSwitcher.setOnClickListener(view -> viewModel.toggleAppSwitcher());
        // Instantiate the Navigation Drawer ViewModel for AppSwitching
        setViewModel(ViewModelProviders.of(getActivity()).get(NavDrawerViewModel.class));
    }

    @Override
    protected void onShellInfoUpdated(ShellInfo shellInfo) {
        super.onShellInfoUpdated(shellInfo);
        viewModel.onShellInfoChanged();
    }

    /**
     * Observers use the activity as lifecycle owner, so LiveData delivers values on the main
     * thread while that activity is active.
     */
    private void setViewModel(NavDrawerViewModel viewModel) {
        this.viewModel = viewModel;
        // Setup observers
        viewModel.getAppSwitcherLiveData().observe(getActivity(), this::updateAppSwitcherView);
        viewModel.getNotificationsLiveData().observe(getActivity(), this::updateNotifications);
    }

    private void updateAppSwitcherView(NavDrawerViewModel.AppSwitcher appSwitcher) {
        // A null value carries no switcher state and is ignored.
        if (appSwitcher == null) return;
        // Expanded means the apps list is shown with the selected app marked; otherwise the menu
        // is rebuilt for the app returned by getApp().
        if (appSwitcher.getExpanded()) startAppSwitcher(appSwitcher.getList(), appSwitcher.selectedAppIndex());
        else endAppSwitcher(appSwitcher.getApp(), appSwitcher.showDashboards(), appSwitcher.showCalendars());
    }

    /**
     * component1 is the picked app or null; component2 says whether the drawer should close. The
     * return value tells onItemClick whether the click was used.
     */
    private boolean selectAppFromList(int i) {
        Pair<ServerApp, Boolean> check = viewModel.selectAppFromList(i);
        ServerApp app = check.component1();
        onAppSelected(app, check.component2());
        return app != null;
    }

    protected void onAppSelected(ServerApp app, boolean shouldClose) {
        if (app == null) return;
        // The load-more entry is not a real app: it opens the MoreAppsList fragment through the
        // base navigate path instead of switching context.
        if (app.getId() == ServerApp.LOAD_MORE_ID) { //Other apps
            fragmentToOpen = new MoreAppsList();
            close();
            navigate();
        } else if (shouldClose) {
            drawerLayout.closeDrawers();
        }
    }

    public void refreshNotificationCount() {
        viewModel.refreshNotificationAsync();
    }

    /**
     * Counts are applied only when the menu adapter is the SBM adapter. The apps list set in
     * startAppSwitcher does not replace menuAdapter, so counts still reach the menu while apps are
     * shown.
     */
    private void updateNotifications(@NonNull NotificationsCount unreadCount) {
        if (menuAdapter instanceof SBMNavDrawerAdapter)
            ((SBMNavDrawerAdapter) menuAdapter).updateNotifications(unreadCount);
    }

    public void startAppSwitcher() {
        viewModel.startAppSwitcher();
    }

    /**
     * Shows the selected app's name on the context label, with its icon loaded to the left and a
     * white expand-more arrow beside it. A null app only logs an error.
     */
    protected void initAppSwitcher(ServerApp selectedApp) {
        if (selectedApp == null) {
            Log.e("initAppSwitcher", "selectedApp is null");
            return;
        }
        contextSwitcher.setText(" " + selectedApp.getName());

        selectedApp.getIcon().loadToLeft(contextSwitcher, getWhiteDrawable(R.drawable.ic_expand_more_white),
                R.color.background_white);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    protected void logOut() {
        PinnedApps.logOut();
        viewModel.clear();
        SWCTheme.reset(getActivity());
        super.logOut();
    }

    /* Show the provided set of apps in the drawer list */
    public void startAppSwitcher(ArrayList<ServerApp> apps, int currentIndex) {
        // Stored first so createAppsAdapter marks this app as current.
        this.currentIndex = currentIndex;
        contextSwitcher.setText(R.string.select_app);
        contextSwitcher.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getWhiteDrawable(R.drawable.ic_expand_less_white), null);
        // The apps adapter goes straight onto drawerList and bypasses setMenuAdapter, so
        // endAppSwitcher must rebuild the menu afterwards.
        drawerList.setAdapter(createAppsAdapter(apps));
    }

    private Drawable getWhiteDrawable(@DrawableRes int id) {
        // Tints the drawable with the white colour, using the application context rather than the
        // activity.
        return ExtensionsKt.getTintedDrawable(RunningApp.getContext(), id, R.color.background_white);
    }

    /**
     * A null app leaves the apps list showing. Otherwise the label, the menu adapter and the
     * current index are rebuilt, in that order.
     */
    public void endAppSwitcher(ServerApp app, boolean showDashboards, boolean showCalendars) {
        if (app == null) return;
        initAppSwitcher(app);
        setMenuAdapter(createMenuAdapter(showDashboards, showReports(), showCalendars));
        initCurrentIndex();
    }

    private ArrayAdapter createAppsAdapter(ArrayList<ServerApp> apps) {
        return new PinnedAppsAdapter(getActivity(), apps, currentIndex);
    }

    /**
     * Builds a list only to read its first entry, with calendars off. For example, hasProjects
     * false with a non-empty selected app performs the reports item.
     */
    public Fragment getFirstAvailableFragment(boolean hasProjects) {
        return createMenuList(hasProjects, showReports(), false).get(0).perform();
    }

    public Fragment getFirstAvailableFragment() {
        // The LiveData value may still be null, and Boolean.TRUE.equals treats null as false.
        return getFirstAvailableFragment(Boolean.TRUE.equals(viewModel.getShowDashboards().getValue()));
    }

    private boolean showReports() {
        // Reports are offered only when the selected app value is non-empty. The value must
        // already be set, because it is dereferenced here.
        return !viewModel.getSelectedAppLiveData().getValue().isEmpty();
    }

    @Override
    protected int defaultLogoRes() {
        return R.drawable.mf_wc_logo;
    }
}
