/*
 * Builds a new dashboard. It loads the selected app's dashboards, merges their widgets and the
 * favorite reports into one de-duplicated, checkable list, and on Done creates the dashboard on
 * the server with the chosen widgets. onAppSelected stores selectedApp and loads the list; the
 * load goes through getUrl and parseAnswer, and parseAnswer also stores parentInfo for the later
 * addToMenu request. done() runs a background task that creates the dashboard, pins it to the
 * menu, sets one column and posts the widgets. Back on the main thread it records the result,
 * notifies the target fragment and pops the back stack; if the fragment is not started, the pop
 * waits for onResume.
 */
package com.fenmemex.sbmmobile.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;
import com.fenmemex.mobilecore.homescreen.ReportElement;
import com.fenmemex.mobilecore.homescreen.WidgetElement;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.ServerApp;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardCreatorFragment extends DashboardFragment {

    /**
     * Null until onPrepareOptionsMenu stores it.
     */
    private Menu menu = null;
    private ServerApp selectedApp;
    /**
     * Set by parseAnswer and read by addDashboardToFavorites, so the list must have loaded before
     * Done succeeds.
     */
    private ParentInfo parentInfo;
    /**
     * Set when creation finishes while the fragment is below STARTED; onResume then does the
     * deferred pop.
     */
    private boolean closeOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEditMode(true);
    }

    @Override
    protected boolean showNavigationDrawer() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list_report, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard_creator, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;

        // Done is enabled only once a list adapter exists, i.e. after the list has been shown.
        enableDoneButton(getListAdapter() != null);
    }

    /**
     * Before onPrepareOptionsMenu has stored the menu there is nothing to change: it then takes
     * the state from the adapter.
     */
    protected void enableDoneButton(boolean enable) {
        MenuItem item = menu == null ? null : menu.findItem(R.id.done);
        if (item != null) {
            item.setEnabled(enable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.done) {
            // done() returns false when the widget limit is hit, which leaves Done enabled. On
            // true, Done is disabled so the running task can't be submitted twice, and the
            // drawer's cached dashboards are cleared.
            if (done()) {
                item.setEnabled(false);
                clearDashboardsList();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reLoadDashboard() {

    }

    @Override
    public void startEditMode() {

    }

    @Override
    public void setTitle(Bundle b) {
        getActivity().setTitle(R.string.new_dashboard);
    }

    @Override
    public void refreshTitleIfNeeded() {
        super.refreshTitleIfNeeded();
        // Enables Done again after each title refresh.
        enableDoneButton(true);
    }

    @Override
    protected void onAppSelected(ServerApp app) {
        selectedApp = app;
        // A null app leaves the current list as it is.
        if (app != null) {
            loadListOrShowWelcomeScreen();
        }
    }

    @Override
    protected void loadListOrShowWelcomeScreen() {
        // Always loads the list; this screen never shows the welcome screen.
        loadList();
    }

    @Override
    public String getUrl(Bundle b) {
        String url = getLeftMenuUrl();
        Log.d("LeftMenu url", NetInteract.getInstance().getHost() + url);
        return url;
    }

    protected String getLeftMenuUrl() {
        // selectedApp must be non-null here; onAppSelected starts a load only for a non-null app.
        return selectedApp.getAppInfoURL();
    }

    /**
     * One blocking request per dashboard fetches its widgets, so this must run off the main
     * thread. Dashboards are merged first and favorites last. For example, a favorite report whose
     * id matches a widget already taken from a dashboard is dropped.
     */
    @Override
    public ArrayList<BaseElement> parseAnswer(String body) {
        ArrayList<BaseElement> leftMenu = new ArrayList<>();
        ArrayList<DashboardElement> dashboards = JsonNavigationParser.parseDashboardsList(body);
        parentInfo = JsonNavigationParser.parseDashboardsParent(body);

        NetInteract net = NetInteract.getInstance();
        for (DashboardElement element : dashboards) {
            String content = net.requestText(element.contentUrl(), NetInteract.AuthType.SSO);
            ArrayList<BaseElement> widgets = JsonNavigationParser.parseDashboard(content);
            leftMenu = mergeElements(leftMenu, widgets);
        }

        leftMenu = mergeElements(leftMenu, JsonNavigationParser.parseFavoriteReports(body));

        return leftMenu;
    }

    /**
     * Menu parent id and sequence position that addDashboardToFavorites sends as parentId and
     * sequenceNumber.
     */
    static public class ParentInfo {
        public int id = 2;
        public int length = 1;
    }

    /**
     * Mutates and returns existList, appending each WidgetElement in forMerging that matches
     * nothing already present. Elements that are not widgets are skipped. The scan is linear per
     * element, so merging n into m costs about n times m comparisons.
     */
    private ArrayList<BaseElement> mergeElements(ArrayList<BaseElement> existList, ArrayList<BaseElement> forMerging) {
        for (final BaseElement element : forMerging) {
            if (element instanceof WidgetElement) {
                boolean containsElement = false;
                for (final BaseElement target : existList) {
                    if (same(element, target)) {
                        containsElement = true;
                        break;
                    }
                }

                if (!containsElement) {
                    WidgetElement el = (WidgetElement) element;
                    // New widgets start checked exactly when they are recommended.
                    el.setChecked(    el.isRecommended() );
                    existList.add(element);
                }
            }
        }

        return existList;
    }

    /**
     * Two elements count as the same if their ids are equal. Otherwise two widgets match on an
     * equal non-null link, and two reports match on an equal report id other than -1. For example,
     * reports with reportId 7 and 7 match, while -1 and -1 do not.
     */
    private boolean same(BaseElement element, BaseElement target) {
        if (element.getId() == target.getId()) {
            return true;
        }
        if (element instanceof WidgetElement && target instanceof WidgetElement) {
            WidgetElement el = (WidgetElement)element;
            if (el.getLink() != null && el.getLink().equals(((WidgetElement)target).getLink())) {
                return true;
            }
        }
        if (element instanceof ReportElement && target instanceof ReportElement) {
            ReportElement el = (ReportElement)element;
            return el.getReportId() != -1 && el.getReportId() == ((ReportElement)target).getReportId();
        }

        return false;
    }

    private boolean done() {

        // Over the limit, isTooMuchElements has already shown a dialog, and nothing is sent.
        if (isTooMuchElements()) {
            return false;
        }

        new CommonListFragment.NetAT() {
            @Override
            protected ArrayList<BaseElement> doInBackground(String... params) {
                final NetInteract net = NetInteract.getInstance();
                ArrayList<BaseElement> elements = createDashboard(net, false);

                // An empty parse result means creation failed; only the first element is used as
                // the new dashboard.
                if (elements.size() > 0) {
                    final DashboardElement newDashboard = (DashboardElement) elements.get(0);
                    // The dashboard is pinned to the menu, then switched to a single column, and
                    // only then filled with widgets.
                    addDashboardToFavorites(net, newDashboard);
                    makeDashboardSingleColumn(net, newDashboard);
                    addWidgets(net, newDashboard);
                }

                return elements;
            }

            @Override
            public void onPostErrorChecked(ArrayList<BaseElement> result) {
                if (result.size() > 0) {
                    ServerApp.setDashboardInfo((NavElement) result.get(0));
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null){
                        // Reports success to the target fragment with request code 0 and no data.
                        targetFragment.onActivityResult(0, Activity.RESULT_OK, null);
                    }

                    final Lifecycle.State actualState = getLifecycle().getCurrentState();
                    // Popping after state may have been saved would throw, so below STARTED the
                    // pop waits for onResume.
                    if (!actualState.isAtLeast(Lifecycle.State.STARTED)) {
                        closeOnResume = true;
                        return;
                    }
                    getFragmentManager().popBackStack();
                }
                else {
                    Toast.makeText(getActivity(), "Error creating dashboard", Toast.LENGTH_SHORT).show();
                    // Re-enables Done so the user can try again.
                    enableDoneButton(true);
                }
            }
        }.retryableExecute();

        // True means the task was started, not that creation succeeded.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (closeOnResume) {
            // The flag is cleared before popping so that a later resume can't pop a second time.
            closeOnResume = false;
            getFragmentManager().popBackStack();
        }
    }

    private ArrayList<BaseElement> createDashboard(NetInteract net, boolean isAutoPin) {
        String response = createDashboardRequest(net, isAutoPin);
        return JsonNavigationParser.parseCreatedDashboard(response);
    }

    private void addWidgets(NetInteract net, DashboardElement newDashboard) {
        ArrayList<WidgetElement> widgetElements = getDashboardAdapter().getWidgetElements(true);

        // Widgets are posted from last to first.
        for (int i = widgetElements.size() - 1; i >= 0; i--) {
            addWidget(net, newDashboard, widgetElements.get(i));
        }
    }

    /**
     * Used by AddReportFragment's background task. It makes a blocking network request, so callers
     * must stay off the main thread.
     */
    public static void addWidgetToDashboard(WidgetElement element, DashboardElement dashboard){
        NetInteract net = NetInteract.getInstance();
        addWidget(net, dashboard, element);
    }

    private static void addWidget(NetInteract net, DashboardElement newDashboard, WidgetElement widget) {
        String url = newDashboard.addWidgetUrl();

        // The widget's parentId in the request body is the dashboard's id.
        String reqBody = addWidgetBody(widget, newDashboard.getId());
        net.requestText(url, null, reqBody, NetInteract.AuthType.SSO);
    }

    private String addDashboardToFavorites(NetInteract net, DashboardElement dashboardElement) {
        // With ParentInfo's default values, the query reads parentId=2, then the view id, then
        // sequenceNumber=1.
        String url = "/commonsvc/workcenter/view/addToMenu?" +
                "parentId=" + parentInfo.id +
                "&viewId=" + dashboardElement.getViewId() +
                "&sequenceNumber=" + parentInfo.length;

        // Servers at version 11.04.1 or later get the request with an empty body; older servers
        // get the variant without a body.
        if (NavigationDrawer.serverNotOlderThen("11.04.1")){
            return net.requestText(url, null, "", NetInteract.AuthType.SSO);
        }
        else {
            return net.requestText(url, NetInteract.AuthType.SSO);
        }
    }

    private String makeDashboardSingleColumn(NetInteract net, DashboardElement newDashboard) {
        String url = newDashboard.updateUrl();
        // Sets a single column with width 100 and columnsCount 1.
        String body = "{\"id\":" + newDashboard.getId() + ",\"childLayout\":{\"columnList\":[{" +
                "\"width\":100}],\"columnsCount\":1,\"id\":1}}";
        return net.requestText(url, null, body, NetInteract.AuthType.SSO);
    }

    private String createDashboardRequest(NetInteract net, boolean isAutoPin) {
        String url = "/commonsvc/workcenter/view/create";
        String body = createDashboardBody(isAutoPin);
        return net.requestText(url, null, body, NetInteract.AuthType.SSO);
    }

    private String createDashboardBody(boolean isAutoPin) {
        // Without an app, the create request is sent with an empty body.
        if (selectedApp == null) {
            Log.e("DashboardCreator", "selectedApp is null");
            return "";
        }

        ServerApp.ContextData data = selectedApp.getContextData();

        // autoPin is written as the literal true or false; done() always passes false.
        String body = "{\"name\":\"Mobile dashboard\",\"description\":\"Dashboard created for mobile client\"," +
                "\"type\":3,\"isSystem\":false,\"contextType\":" + data.type + ",\"contextId\":" + data.id + "," +
                "\"shareOptions\":{\"shareList\":[],\"sendSharingNotifications\":false},\"autoPin\":"+isAutoPin+"}";

        return body;
    }

    private static String addWidgetBody(WidgetElement widget, int parentId) {
        boolean isReport = widget instanceof ReportElement;
        // Non-report widgets send the string "null" rather than JSON null. Report values are sent
        // as strings, so reportId 42 becomes "42".
        String reportType = isReport ? "" + ((ReportElement) widget).getType() : "null";
        String reportId = isReport ? "" + ((ReportElement) widget).getReportId() : "null";

        JSONObject body = new JSONObject();
        try {
            // If a put throws, the fields added before it stay and that partial object is still
            // sent.
            body.put("parentId", parentId)
                .put("display", 2)
                .put("type", 1)
                .put("height", "450")
                .put("reference", new JSONObject()
                        .put("reportType", reportType)
                        .put("reportId", reportId)
                        .put("type", 1)
                        .put("url", widget.getLink()))
                .put("name", widget.getName());
        } catch (JSONException e) {
            Log.e("AddWidget", "addWidgetBody", e);
            e.printStackTrace();
        }

        return body.toString();
    }

    @Override
    protected void initSwipeRefresh() {
        // Pull-to-refresh is disabled on this screen.
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    protected void transitionTo(Fragment fragment) {
        // Commits allowing state loss, so the replace still happens if the activity has already
        // saved its state.
        fragment.setRetainInstance(true);
        getActivity().getSupportFragmentManager().beginTransaction().
                replace(R.id.content_fragment,  fragment).commitAllowingStateLoss();
    }

    @Override
    protected boolean isTooMuchElements() {
        if (getDashboardAdapter() != null) {
            // Once 15 checked widgets exist, Done is refused; 14 still passes.
            if (getDashboardAdapter().getWidgetElements(true).size() >= 15) {
                showCantEditDialog();
                return true; // if 15 widgets created - we can't add anymore
            }
        }

        return false;
    }

    private void clearDashboardsList() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // The ViewModel is activity-scoped, so the drawer that shares it sees the cleared
            // dashboards.
            NavDrawerViewModel viewModel = ViewModelProviders.of(activity).get(NavDrawerViewModel.class);
            viewModel.clearDashboards();
        }
    }
}
