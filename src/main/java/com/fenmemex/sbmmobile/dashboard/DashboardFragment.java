/*
 * Shows the selected app's dashboard as a list of widgets, loaded in two steps. getUrl builds a
 * menu-item URL from the saved dashboard id, and parseAnswer parses that answer into a
 * DashboardElement and then requests its content URL to build the list. When no dashboard is
 * saved, or the user chooses to create one, control passes to WelcomeFragment. The inner
 * DashboardEditMode marks widgets checked or unchecked, and ending it with a nonzero code sends
 * one hide request per widget in a background task. Add and edit stay disabled in the menu until
 * an adapter exists, and adding is capped at MAX_WIDGETS_QUANTITY.
 */
package com.fenmemex.sbmmobile.dashboard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.ListEditMode;
import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.mobilecore.homescreen.WidgetElement;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.sbmmobile.PinnedApps;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.ServerApp;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;

import java.util.ArrayList;

public class DashboardFragment extends CommonListFragment implements OnDashboardSwitchedListener {
    /**
     * isTooMuchElements compares the adapter count with this limit, and showCantEditDialog spells
     * out the same number in its text, so the two must change together.
     */
    public static final int MAX_WIDGETS_QUANTITY = 15;
    /**
     * Recorded each time getUrl builds a request and starts at 0. onAppSelected compares it with
     * the current saved id, so it reloads only when the dashboard has changed.
     */
    private int lastDashboardId;
    /**
     * Set by parseAnswer and null until a load parses. While it is null, startAddReport does
     * nothing and the hide requests use the base update URL.
     */
    private DashboardElement dashboard = null;
    /**
     * Set when the fragment navigates to AddReportFragment. The next onActivityCreated clears it
     * and reloads once, so a newly added report shows up.
     */
    private boolean refreshOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, neither onCreateOptionsMenu nor onPrepareOptionsMenu would be called for
        // this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known items report that they were handled. Unknown ids fall through to the superclass,
        // whose answer is returned instead.
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.add_report:
                startAddReport();
                break;
            case R.id.create_dashboard:
                // Saved dashboard info is cleared first, because WelcomeFragment switches straight
                // back to a dashboard whenever isSavedDashboard holds.
                ServerApp.clearDashboardInfo();
                toWelcome();
                break;
            case R.id.select_dashboard:
                DashboardSwitcherDialogFragment.show(getChildFragmentManager());
                break;
            case R.id.edit:
                startEditMode();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    protected void startAddReport() {
        // The limit check comes first so the user still sees the limit dialog before the dashboard
        // has loaded.
        if (isTooMuchElements()) {
            return;
        }
        if (dashboard == null) {
            return;
        }
        Fragment newFragment = new AddReportFragment();
        // The dashboard is handed over through a static setter, not arguments, so it must be set
        // before the transition runs.
        AddReportFragment.setDashboard(dashboard);
        transitionTo(newFragment);
        refreshOnResume = true;
    }

    protected boolean isTooMuchElements() {
        // Before the first load there is no adapter, so this returns false. With 15 widgets
        // loaded, 15 >= 15 shows the dialog and blocks adding. With 14 one more is allowed.
        if (getDashboardAdapter() != null && getDashboardAdapter().getCount() >= MAX_WIDGETS_QUANTITY) {
            showCantEditDialog();

            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;
        // An adapter exists only after a list has loaded. refreshTitleIfNeeded invalidates the
        // menu after each load so this method runs again.
        boolean loaded = getListAdapter() != null;
        item = menu.findItem(R.id.add_report);
        if (item != null) {
            item.setEnabled(loaded);
        }
        item = menu.findItem(R.id.edit);
        if (item != null) {
            item.setEnabled(loaded);
        }
    }

    @Override
    public void onDashboardSwitched(NavElement dashboard) {
        // The argument is not used; the title is reset from the saved name and then the list loads
        // from the newly saved id.
        setTitle(null);
        loadList();
    }

    @Override
    public String getUrl(Bundle args) {
        // Besides building the URL, this records the id that onAppSelected compares against. For
        // id 7 the path ends in "/menuItem/7".
        lastDashboardId = getDashboardId();
        return "/commonsvc/workcenter/menuItem/" + lastDashboardId;
    }

    @Override
    public void setTitle(Bundle args) {
        // getActivity is null once the fragment is detached, and then the title is left alone.
        if (isSavedDashboard() && getActivity() != null) {
            ExtensionsKt.setTitle(this, ServerApp.getDashboardName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are bound to the view lifecycle, so they are removed with the view and added
        // again each time the view is recreated.
        NavDrawerViewModel navDrawerViewModel = ViewModelProviders.of(getActivity()).get(NavDrawerViewModel.class);
        navDrawerViewModel.getSelectedAppLiveData().observe(getViewLifecycleOwner(), this::onAppSelected);
        navDrawerViewModel.getShowDashboardsLiveData().observe(getViewLifecycleOwner(), this::onShowDashboards);
        ExtensionsKt.setUpToolbar(this, showNavigationDrawer());
        if (refreshOnResume) {
            refreshOnResume = false;
            reLoadDashboard();
        }
    }

    protected void onAppSelected(ServerApp app) {
        // With app set and a saved id of 7 while lastDashboardId is 0, the list loads. If the
        // saved id is 0 and lastDashboardId is still 0, nothing loads here. Otherwise an active
        // edit mode is restarted so its action mode is shown again.
        if (app != null && getDashboardId() != lastDashboardId) {
            loadListOrShowWelcomeScreen();
        } else if (isEditMode()) {
            startEditMode();
        }
    }

    protected void onShowDashboards(Boolean showDashboards) {
        DashboardExtensionKt.observeDashboardEnabled(this, showDashboards);
    }

    protected void loadListOrShowWelcomeScreen() {
        if (isSavedDashboard()) {
            loadList();
        } else {
            toWelcome();
        }
    }

    public static boolean isSavedDashboard() {
        // Both conditions are needed: a pinned app must be selected and the saved id must be
        // nonzero.
        return PinnedApps.hasSelectedApp() && getSavedDashboardId() != 0;
    }

    static int getSavedDashboardId() {
        return ServerApp.getDashboardId();
    }

    /**
     * getUrl and onAppSelected read the id through this instance method rather than the static
     * one.
     */
    protected int getDashboardId() {
        return getSavedDashboardId();
    }

    private void toWelcome() {
        // Not added to the back stack, so Back does not return to this dashboard.
        transitionTo(new WelcomeFragment(), false);
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(final String jsonAnswer) {
        // A null parse yields an empty list and leaves dashboard null, which keeps add-report
        // inactive.
        dashboard = JsonNavigationParser.parseDashboardElement(jsonAnswer);
        if (dashboard == null) {
            return new ArrayList<>();
        }
        final String contentUrl = dashboard.contentUrl();
        Log.d("DashBoard content url", NetInteract.getInstance().getHost() + contentUrl);
        // A second request with SSO auth fetches the content, and the widget list comes from this
        // body, not from jsonAnswer.
        String dashboardJson = NetInteract.getInstance().requestText(contentUrl, NetInteract.AuthType.SSO);
        return JsonNavigationParser.parseDashboard(dashboardJson);
    }

    @Override
    public void refreshTitleIfNeeded() {
        super.refreshTitleIfNeeded();
        if (this.dashboard != null) {
            // The loaded dashboard's own name replaces the saved name that setTitle applied.
            ExtensionsKt.setTitle(this, this.dashboard.getName());
        }
        // The list has loaded: the menu is prepared again, which enables add and edit.
        getActivity().invalidateOptionsMenu();
    }

    public void reLoadDashboard() {
        setTitle(null);
        loadListOrShowWelcomeScreen();
    }

    @Override
    protected void initSwipeRefresh() {
        // Pull-to-refresh goes through reLoadDashboard, so it can also switch to the welcome
        // screen when no dashboard is saved.
        swipeRefreshLayout.setOnRefreshListener(this::reLoadDashboard);
        swipeRefreshLayout.setEnabled(true);
    }

    protected void transitionTo(Fragment newFragment) {
        transitionTo(newFragment, true);
    }

    protected void transitionTo(Fragment newFragment, boolean addToBackStack) {
        DashboardExtensionKt.transitionTo(this, newFragment, addToBackStack, false);
    }

    public void setEditMode(boolean inEditMode) {
        getListEditMode().setEditMode(inEditMode);
    }

    public boolean isEditMode() {
        return getListEditMode().isEditMode();
    }

    public void startEditMode() {
        // The host activity must be an AppCompatActivity; any other host makes this cast throw.
        getListEditMode().startEditMode((AppCompatActivity) getActivity());
    }

    protected DashboardListAdapter getDashboardAdapter() {
        return (DashboardListAdapter) getListAdapter();
    }

    @Override
    protected CommonListAdapter createAdapter(ArrayList<BaseElement> listData, LayoutInflater inflater) {
        return new DashboardListAdapter(listData, inflater);
    }

    @Override
    protected void onElementClick(BaseElement element) {
        // In edit mode a tap only flips the widget's check state instead of opening the element.
        if (isEditMode()) {
            getListEditMode().toggleElement(element);
        } else {
            super.onElementClick(element);
        }
    }

    private void removeUncheckedElements() {
        // The task runs with getUrl(null), which also updates lastDashboardId, and
        // super.doInBackground receives that URL once every hide request has been sent.
        new NetAT() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setListVisibility(View.GONE);
            }

            @Override
            protected ArrayList<BaseElement> doInBackground(String... params) {
                NetInteract netInteract = NetInteract.getInstance();
                // Falls back to the base update URL when no dashboard has been parsed.
                String updateUrl = DashboardFragment.this.dashboard != null ?
                        DashboardFragment.this.dashboard.updateUrl() :
                        DashboardElement.baseUpdateUrl();
                // One request goes out per widget from getWidgetElements(false), sent one after
                // another.
                for (final WidgetElement widget : getDashboardAdapter().getWidgetElements(false)) {
                    netInteract.requestText(updateUrl, null, hideWidgetBody(widget), NetInteract.AuthType.SSO);
                }
                return super.doInBackground(params);
            }

            @Override
            public void onPostErrorChecked(ArrayList<BaseElement> result) {
                super.onPostErrorChecked(result);
                // Restores the list that onPreExecute hid.
                setListVisibility(View.VISIBLE);
            }

            private void setListVisibility(int visibility) {
                ListView listView = DashboardFragment.this.getListView();
                // The list view can be gone if the fragment's view was destroyed while the task
                // ran.
                if (listView != null) {
                    listView.setVisibility(visibility);
                }
            }
        }.retryableExecute(getUrl(null));
    }

    private String hideWidgetBody(WidgetElement widget) {
        // For widget id 42 the body is {"id":42, "display":0} across three lines; the id goes in
        // unquoted through %s.
        return String.format("" +
                "{\"id\":%s,\n" +
                "\"display\":0\n" +
                "}", widget.getId());
    }

    protected void showCantEditDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage("Sorry, only 15 widgets can be added to dashboard")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public DashboardEditMode createListEditMode() {
        // The drawer getter is passed as a method reference, so the drawer is looked up when edit
        // mode needs it, not now.
        return new DashboardEditMode(this::getNavigationDrawer);
    }

    @Override
    protected boolean showNavigationDrawer() {
        return true;
    }

    /**
     * The check state lives on each WidgetElement itself, so it is read back through the adapter's
     * elements rather than kept here.
     */
    private class DashboardEditMode extends ListEditMode<WidgetElement> {

        DashboardEditMode(ListEditMode.NavDrawerGetter drawerGetter) {
            super(drawerGetter);
        }

        @Override
        public CommonListAdapter getAdapter() {
            return getDashboardAdapter();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh is off while the action mode is shown and is turned back on in
            // onEditModeEnded. Returning false tells the action mode the menu was not changed.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);
            }
            return false;
        }

        @Override
        public void onEditModeEnded(int retrieveInputFromInt) {
            // A nonzero code sends the hide requests. Zero marks the widgets from
            // getElements(false) checked again and redraws, so the list shows as before editing.
            if (retrieveInputFromInt != 0){
                removeUncheckedElements();
            } else {
                for (final WidgetElement widget: getElements(false)){
                    widget.setChecked(true);
                }
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
            }
        }

        @Override
        public void toggleElement(WidgetElement element) {
            // The adapter is notified so the checkbox icon in setUpInfoViewForNavElement is
            // redrawn.
            element.setChecked(element.isChecked() ? false : true);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public boolean isChecked(WidgetElement element) {
            return element.isChecked();
        }

        @Override
        protected int[] getDoneId() {
            return new int[]{R.id.done};
        }

        @Override
        protected int getMenuRes() {
            return R.menu.dashboard_creator;
        }
    }

    protected class DashboardListAdapter extends CommonListAdapter {

        public DashboardListAdapter(ArrayList<BaseElement> listData, LayoutInflater inflater) {
            super(listData, inflater);
        }

        @Override
        protected void setUpInfoViewForNavElement(BaseElement obj, ImageView v) {
            // In edit mode only widgets get a checkbox icon; other elements get no info-view setup
            // at all, neither here nor from the superclass.
            if (DashboardFragment.this.isEditMode()) {
                if (obj instanceof WidgetElement) {
                    WidgetElement widget = (WidgetElement) obj;
                    if (widget.isChecked()) {
                        v.setImageResource(R.drawable.ic_check_box_black_24dp);
                    } else {
                        v.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    }
                    v.setVisibility(View.VISIBLE);
                    // Making the icon non-clickable keeps it from taking the tap, so the row's
                    // click reaches onElementClick.
                    v.setClickable(false);
                }
            } else {
                super.setUpInfoViewForNavElement(obj, v);
            }
        }

        /**
         * Delegates to the edit mode, so the argument has whatever meaning
         * ListEditMode.getElements gives it.
         */
        public ArrayList<WidgetElement> getWidgetElements(boolean reverseCondition) {
            return getListEditMode().getElements(reverseCondition);
        }
    }
}
