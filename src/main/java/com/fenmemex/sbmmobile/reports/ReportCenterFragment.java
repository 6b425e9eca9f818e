/*
 * Shows one report list whose Type chooses where the reports come from. FAVORITE reports come from
 * NavDrawerViewModel live data. The other types load from a tmtrack URL built from the server
 * prefix, with the local context's request parameter added when one is set. Searching filters the
 * loaded list in place for BUILT_IN. Other types query the server with keywords instead, and the
 * paging URL of the unfiltered list is kept so it can be restored when the query is cleared.
 */
package com.fenmemex.sbmmobile.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.SearchableCommonListAdapter;
import com.fenmemex.sbmmobile.ContextDependentListFragment;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;

import java.util.ArrayList;

public class ReportCenterFragment extends ContextDependentListFragment {

    public enum Type {
        FAVORITE, RECENT, MY, ALL, BUILT_IN, SYSTEM, SCHEDULED
    }

    /**
     * Set by the tab container before the fragment loads; it picks the URL, the parser, the search
     * behaviour and whether search is shown.
     */
    private Type type = Type.RECENT;
    /**
     * Holds the unfiltered list's paging URL while a server search has replaced loadMoreUrl; null
     * until the first search.
     */
    private String originalLoadMoreUrl = null;

    public ReportCenterFragment(){}

    public void setType(Type type) {
        this.type = type;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent container.
        return inflater.inflate(R.layout.list_fragment, null);
    }

    @Override
    public void setTitle(Bundle apps) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState==null){
            loadList();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Favorites come from the view model, not a URL, so server search has nothing to query and
        // is hidden.
        if (type == Type.FAVORITE){
            menu.findItem(R.id.search).setVisible(false);
        }
    }

    @Override
    protected void loadList() {
        // Favorites skip the network load and take their list from the shared view model.
        if (type == Type.FAVORITE){
            getFavorites();
        } else super.loadList();
    }

    private void getFavorites() {
        // Observes for the view's lifetime, and hands each list the model emits to a new NetAT's
        // onPostErrorChecked.
        ViewModelProviders.of(getActivity()).get(NavDrawerViewModel.class)
                .getFavoriteReportsLiveData()
                    .observe(getViewLifecycleOwner(), list -> new NetAT().onPostErrorChecked(list));
    }


    @Override
    public String getUrl(Bundle savedInstanceState){
        String url = NetInteract.getInstance().getTmtrackPrefix();
        // RECENT, MY, ALL and SCHEDULED use the same report list template with a different view
        // context; BUILT_IN and SYSTEM use JSON page commands.
        switch (type){
            case RECENT:
                url+="/tmtrack.dll?shell=swc&ReportPage=&reportid=-55&tableid=11&template=reports/jsonlist&viewcontext=all&sortby=2147483582,1,1,0&pagesize=20";
                break;
            case MY:
                url+="/tmtrack.dll?shell=swc&ReportPage=&reportid=-55&tableid=11&template=reports/jsonlist&viewcontext=myreports&pagesize=20";
                break;
            case ALL:
                url+="/tmtrack.dll?shell=swc&ReportPage=&reportid=-55&tableid=11&template=reports/jsonlist&viewcontext=all&sortby=1,0&pagesize=20";
                break;
            case BUILT_IN:
                url+="/tmtrack.dll?shell=swc&JSONPage&command=getmybuiltinreports";
                break;
            case SYSTEM:
                url+="/tmtrack.dll?shell=swc&JSONPage&command=getsystemreports";
                break;
            case SCHEDULED:
                url+="/tmtrack.dll?shell=swc&ReportPage=&reportid=-55&tableid=11&template=reports/jsonlist&viewcontext=myscheduled&pagesize=20";
                break;
            default:
                // Any other type, such as FAVORITE, gets an empty base URL.
                url="";
        }
        if (localContext!=null){
            url+=localContext.requestParam();
        }

        return url;
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(String result){
        // Built-in reports come back in their own format and need a separate parser.
        if (type == Type.BUILT_IN){
            return JsonNavigationParser.parseBuildInReports(result);
        }
        else {
            return JsonNavigationParser.parseReportCenter(result);
        }
    }

    @Override
    protected CommonListAdapter createAdapter(ArrayList<BaseElement> elementsList, LayoutInflater layoutInflater) {

        return new SearchableCommonListAdapter(elementsList, layoutInflater) {
            @Override
            public ArrayList<BaseElement> parseSearchResults(String result) {
                // Only the first search saves the unfiltered paging URL, so later searches do not
                // overwrite it with a search URL.
                if (originalLoadMoreUrl==null){
                    originalLoadMoreUrl=loadMoreUrl;
                }
                loadMoreUrl= parseLoadMoreUrl(result);
                return parseAnswer(result);
            }

            @Override
            public String getSearchUrl(String query) {
                // The keywords are added to the type's normal URL with no local state passed.
                return getUrl(null)+"&keywords="+query;
            }
        };
    }
    @Override
    protected void filter(CommonListAdapter adapter, String query) {
        // Clearing the query brings back the unfiltered list's paging, if a search had replaced
        // it.
        if (query == null || query.length() == 0){
            if (originalLoadMoreUrl!=null)
                loadMoreUrl=originalLoadMoreUrl;
        }
        if (type == Type.BUILT_IN) {
            adapter.getFilter().filter(query);
        }
        else {
            // Shows the refresh spinner while the server search runs, and passes the layout to the
            // web filter.
            swipeRefreshLayout.setRefreshing(true);
            SearchableCommonListAdapter search = ((SearchableCommonListAdapter) adapter);
            search.getWebFilter(swipeRefreshLayout).filter(query);
        }

    }
}
