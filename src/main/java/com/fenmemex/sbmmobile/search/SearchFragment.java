/*
 * Runs server searches in a list fragment, pages through the results, and keeps a persisted
 * history of queries as search-view suggestions. The suggestion dropdown is fed from a
 * MatrixCursor that populateAdapter builds by filtering the stored history against the typed text.
 * Filtering refreshes those suggestions and starts a web filter on SearchableCommonListAdapter.
 * That adapter's getSearchUrl and parseSearchResults call back into constructUrl and
 * parseLoadMoreUrl. The SearchType set before display decides the my-projects flag and the
 * local-context parameter of every URL. Submitted queries, and the query active when a result is
 * clicked, go into the history in default shared preferences.
 */
package com.fenmemex.sbmmobile.search;

import android.net.Uri;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.ListEditMode;
import com.fenmemex.mobilecore.homescreen.SearchableCommonListAdapter;
import com.fenmemex.mobilecore.themes.SearchViewHelperKt;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.ServerApp;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchFragment extends CommonListFragment{
    /**
     * Loaded lazily from shared preferences; it stays null until getAllSuggestions or
     * addToSuggestions first runs.
     */
    private ArrayList<String> suggestions = null;

    /**
     * addToSuggestions drops one entry only when the size is above this value before adding, so
     * the list can hold one more than this count.
     */
    public static final int MAX_SUGGESTIONS_SIZE = 10;
    /**
     * Set each time the adapter asks for a search URL; parseLoadMoreUrl builds a next-page URL
     * only once this is non-null.
     */
    private String lastSearchUrl;
    /**
     * While null, URLs use searchInMyProjects=false and carry no local-context parameter.
     */
    private SearchType type = null;

    private SimpleCursorAdapter suggestionsAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, null);
    }

    @Override
    public void setTitle(Bundle b){

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list starts empty; its rows come from the web filter started by filter().
        setListAdapter(createAdapter(new ArrayList<>(), getActivity().getLayoutInflater()));
        // If edit mode is already active when the activity is created, its mode is started again
        // on this activity.
        if (isListEditMode()) {
            getListEditMode().startEditMode((AppCompatActivity) getActivity());
        }
    }

    protected AdapterView.OnItemLongClickListener getOnLogClickListener() {
        return (adapterView, view, position, l) -> {
            // Passes the pressed position and its icon view so edit mode can select and animate
            // that row, and hides the keyboard so the selection is visible.
            getListEditMode().startEditMode((AppCompatActivity) getActivity(), position, findSubViewToAnimate(view));
            hideSoftKeyboard();
            return true;
        };
    }

    @Override
    protected void onElementClick(BaseElement element, View view) {
        // While editing, a click toggles selection instead of opening the element.
        if (isListEditMode()) {
            getListEditMode().toggleElement(element, findSubViewToAnimate(view));
        } else {
            super.onElementClick(element, view);
        }
    }

    @Override
    public ListEditMode createListEditMode() {
        return new StoreItemsListEditMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);

        final String[] from = new String[] {"name"};
        final int[] to = new int[] {android.R.id.text1};
        // Maps the cursor's "name" column to text1; the cursor itself is supplied later by
        // populateAdapter.
        suggestionsAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Each suggestion row gets the theme's white background and accent text colour.
                view.setBackgroundColor(getActivity().getResources().getColor(R.color.background_white));
                if (view instanceof TextView) {
                    ((TextView)view).setTextColor(getActivity().getResources().getColor(R.color.accent));
                }

                return view;
            }
        };
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true marks the highlight event as handled, so SearchView skips its
                // default handling.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Column 1 is "name" (column 0 is _ID); setQuery with submit true then runs the
                // search for that text.
                MatrixCursor cursor = (MatrixCursor) suggestionsAdapter.getItem(position);
                String txt = cursor.getString(1);
                searchView.setQuery(txt, true);
                return true;
            }
        });

        AutoCompleteTextView input = SearchViewHelperKt.findTextView(searchView);
        if (input != null) {
            // A threshold of 0 lets the suggestion dropdown appear while the field is still empty.
            input.setThreshold(0);
        }

        // With no query yet, the whole history is shown; otherwise the search for the existing
        // query is run again.
        if (query == null) {
            populateAdapter("");
        } else {
            filter();
        }
    }

    private void populateAdapter(String query) {
        // Matching uses case-insensitive substring tests, and _ID values count 0,1,2… over
        // matching rows only. With history ["Bug 12","login"] and query "BUG", there is one row
        // (0,"Bug 12"); an empty or null query keeps every entry.
        final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "name"});
        int index = 0;
        for (String s : getAllSuggestions()) {
            if (query == null || query.length() == 0 || s.toLowerCase().contains(query.toLowerCase())) {
                Object[] obj = {index, s};
                c.addRow(obj);
                index++;
            }
        }
        // changeCursor swaps in the new cursor and closes the previous one.
        suggestionsAdapter.changeCursor(c);
    }

    @Override
    protected CommonListAdapter createAdapter(ArrayList<BaseElement> elements, LayoutInflater layoutInflater) {
        return new SearchableCommonListAdapter(elements, layoutInflater) {
            @Override
            public ArrayList<BaseElement> parseSearchResults(String JSONObject) {
                // Records the next-page URL from each result page before parsing its elements.
                SearchFragment.this.loadMoreUrl = SearchFragment.this.parseLoadMoreUrl(JSONObject);
                return JsonNavigationParser.parseSearchResults(JSONObject);
            }

            @Override
            public String getSearchUrl(String query) {
                // Remembered so parseLoadMoreUrl knows a search has been issued.
                SearchFragment.this.lastSearchUrl = SearchFragment.this.constructUrl(query);
                return SearchFragment.this.lastSearchUrl;
            }

            @Override
            protected void setUpViewByElement(int i, View view, BaseElement be) {
                super.setUpViewByElement(i, view, be);
                // In edit mode, favourite rows show the selected icon and highlighted background;
                // the else branch resets the background so a row highlighted earlier does not keep
                // it.
                if (SearchFragment.this.isListEditMode() && be.isFavorite()) {
                    final ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
                    icon.setImageResource(R.drawable.request_selected);
                    view.setBackgroundResource(R.color.nav_drawer_selected_item);
                } else {
                    view.setBackgroundResource(R.color.transparent);
                }
            }
        };
    }

    private static View findSubViewToAnimate(View view) {
        return view != null ? view.findViewById(android.R.id.icon) : null;
    }

    @Override
    public String getUrl(Bundle args) {
        // The initial load is an empty query for page "0".
        return constructUrl("");
    }

    private String constructUrl(String query) {
        return constructUrl(query, "0");
    }

    private String constructUrl(String query, String pageNum) {
        // The query text is inserted as given; only the next-page path in parseLoadMoreUrl encodes
        // it. For example, with myProjects true, no localContext and page "2", the URL ends
        // "...searchInMyProjects=true&pageNum=2&issueIDSearch=0".
        String url = "/commonsvc/ssf/sbmsearch/search?searchQuery=" +
                query + "&rowsPerPage=20" + "&topMatch=300" +
                "&resultType=1&returnIfMoreResults=true&searchInMyProjects=" +
                ((type != null && type.myProjects) ? "true" : "false") +
                ((type != null && type.localContext != null) ? type.localContext.requestParam(): "") +
                "&pageNum=" + pageNum
                + "&issueIDSearch=" + "0";
        // Logs the full address including the host from NetInteract.
        Log.d("SearchFragment url", NetInteract.getInstance().getHost() + url);
        return url;
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(final String JSONObject) {
        return JsonNavigationParser.parseSearchResults(JSONObject);
    }

    @Override
    protected void filter(CommonListAdapter adapter, String query){
        // Each filter refreshes both the suggestion dropdown and the server search.
        populateAdapter(query);
        filterByCurrentQuery((SearchableCommonListAdapter)adapter, query);
    }

    private void filterByCurrentQuery(SearchableCommonListAdapter adapter, String query) {
        // The refresh spinner is started before the filter runs, and the layout is handed to the
        // web filter.
        swipeRefreshLayout.setRefreshing(true);
        adapter.getWebFilter(swipeRefreshLayout).filter(query);
    }

    public void filter() {
        // query must be non-null here; onCreateOptionsMenu calls this only in that case.
        filterByCurrentQuery((SearchableCommonListAdapter) getListAdapter(), query.toString());
    }

    @Override
    protected void filterSubmit(CommonListAdapter adapter, String query){
        // Submitting only records the query in the history here.
        addToSuggestions(query);
    }

    @Override
    protected String parseLoadMoreUrl(String searchResult) {
        String nextPageNum = JsonNavigationParser.parseNextPageNumInSearch(searchResult);
        // Returns null when the response has no next page, when no search URL has been built yet,
        // or when there is no query.
        if (nextPageNum != null && lastSearchUrl != null && query != null){
            // Uses the current query, trimmed and URL-encoded, with the parsed page number.
            return constructUrl(Uri.encode(query.toString().trim()), nextPageNum);
        }
        return null;

    }

    protected ArrayList<String> getAllSuggestions(){
        if(suggestions == null){
            suggestions = loadSuggestions();
        }
        return suggestions;
    }

    protected void addToSuggestions(String query){
        if(suggestions == null){
            suggestions = loadSuggestions();
        }
        // Case-insensitive duplicates are ignored and nothing is stored.
        for(String s:suggestions){
            if(s.equalsIgnoreCase(query)){
                return;
            }
        }
        // Removes the entry at index 0 when the list is over the limit, then appends and persists
        // the new query.
        if(suggestions.size() > MAX_SUGGESTIONS_SIZE){
            suggestions.remove(0);
        }
        suggestions.add(query);
        storeSuggestions();
    }

    protected void storeSuggestions(){
        // Saved as a set, so list order is not kept across loads; apply() writes without waiting.
        PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext()).edit().putStringSet("search_suggestions", new HashSet<>(suggestions)).apply();
    }

    protected ArrayList<String> loadSuggestions(){
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext()).getStringSet("search_suggestions", new HashSet<>());
        // List order follows the returned set's iteration order.
        return new ArrayList<>(set);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        // The text in the search view at click time is added to the history before the item opens.
        CharSequence queryText = searchView.getQuery();
        if(queryText != null && queryText.length() > 0){
            addToSuggestions(queryText.toString());
        }
        super.onListItemClick(l, v, position, id);
    }

    public CharSequence getQuery(){
        return query;
    }

    public void setQuery(CharSequence query) {
        this.query = query;
        // Pushed into the view only when it exists and the text is non-empty; submit is false, so
        // no search starts here.
        if (searchView != null && query != null && query.length() > 0) {
            searchView.setQuery(query, false);
        }
    }

    public void setType(SearchType type) {
        this.type = type;
    }

    /**
     * myProjects limits results to the user's projects, and a non-null localContext adds that
     * app's request parameter; TabbedSearchFragment reads both fields to build tab ids.
     */
    public static class SearchType {
        boolean myProjects;
        protected ServerApp localContext;

        public SearchType(boolean myProjects) {
            this.myProjects = myProjects;
        }

        public SearchType(ServerApp localContext, boolean myProjects) {
            this.localContext = localContext;
            this.myProjects = myProjects;
        }
    }

}
