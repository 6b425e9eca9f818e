/*
 * Abstract list screen that loads elements from a server URL, shows them through a
 * CommonListAdapter, filters them from a SearchView in the options menu, and appends further pages
 * as the user scrolls to the bottom. Subclasses supply the title, the URL and the parsing of the
 * answer. loadList starts a NetAT task whose background step requests the text, parses it with
 * parseAnswer and stores the next-page address in loadMoreUrl; its post step then resets, filters
 * or creates the adapter. onScroll starts a load-more variant of the same task, which appends rows
 * under a footer spinner. The search text is kept in query so it survives menu rebuilds and
 * element clicks, and an optional ListEditMode adds multi-select with a save action.
 */
package com.fenmemex.mobilecore.homescreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.JsonParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.form.FormSaver;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.mobilecore.themes.SWCTheme;

import java.util.ArrayList;

public abstract class CommonListFragment extends ListFragment implements AbsListView.OnScrollListener {

    protected BaseElement parent = null;
    /**
     * Last search text, or null when the search view is collapsed; it is reapplied when the menu
     * is rebuilt and used by NetAT to re-filter freshly loaded rows.
     */
    protected CharSequence query = null;

    private View progressView;
    private View emptyView;

    private ListView listView;
    private ProgressBar moreProgressBar;
    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Next-page address, written on the background thread by doInBackground; while it is null
     * onScroll never loads more.
     */
    protected String loadMoreUrl = null;
    /**
     * Set while a load-more task runs and cleared when it posts or stops, so only one page request
     * is in flight at a time.
     */
    private boolean isLoadingMore = false;

    /**
     * Created lazily by getListEditMode and stays null when createListEditMode returns null.
     */
    private ListEditMode listEditMode;

    protected SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the fragment's onCreateOptionsMenu builds the search menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_catalog_fragment, null);
    }

    public NavigationDrawer getNavigationDrawer() {
        return ExtensionsKt.getNavigationDrawer(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = view.findViewById(R.id.progress);
        emptyView = view.findViewById(android.R.id.empty);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.cyanea_accent_reference);

        listView = view.findViewById(android.R.id.list);
        // Lets onScroll detect when the end of the list is reached.
        listView.setOnScrollListener(this);

        // Runs after swipeRefreshLayout is assigned; the default disables pull-to-refresh and
        // subclasses may override it.
        initSwipeRefresh();
    }

    protected void initSwipeRefresh() {
        swipeRefreshLayout.setEnabled(false);
    }

    public BaseElement initParent() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExtensionsKt.setUpToolbar(this, showNavigationDrawer());
        setTitle(getArguments());

        // A long-click listener is installed only when a subclass returns one.
        AdapterView.OnItemLongClickListener onLogClickListener = getOnLogClickListener();
        if (onLogClickListener != null) {
            getListView().setOnItemLongClickListener(onLogClickListener);
        }
    }

    protected boolean showNavigationDrawer() {
        return false;
    }

    public abstract void setTitle(Bundle arguments);

    public abstract String getUrl(Bundle arguments);

    /**
     * NetAT touches progressView, emptyView and swipeRefreshLayout, so this must run after
     * onViewCreated has looked them up.
     */
    protected void loadList() {
        parent = initParent();
        String url = getUrl(getArguments());
        // The log prefixes the host to the URL so the full address is visible.
        Log.d(getClass().getName() + " url", NetInteract.getInstance().getHost() + url);
        new NetAT().retryableExecute(url);
    }

    public abstract ArrayList<BaseElement> parseAnswer(String answer);

    protected CommonListAdapter createAdapter(final ArrayList<BaseElement> rowItems, final LayoutInflater inflater) {
        return new CommonListAdapter(rowItems, inflater);
    }

    protected void filter(CommonListAdapter adapter, String constraint) {
        adapter.getFilter().filter(constraint);
    }

    public void refreshTitleIfNeeded() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before inflating, so the catalog items appear once.
        menu.clear();
        inflater.inflate(R.menu.catalog, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        this.searchView = searchView;

        // Keeps the keyboard from switching to the full-screen extract editor, so the list stays
        // visible while typing.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Restores the saved search: with no query the field is emptied, otherwise the view is
        // expanded and the text set without submitting.
        if (query == null) {
            searchView.setQuery("", false);
        } else {
            searchView.setIconified(false);
            searchView.setQuery(query, false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterSubmit((CommonListAdapter) getListAdapter(), query);
                // Returning false leaves the SearchView's default submit handling in place after
                // the subclass hook runs.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored on every keystroke so the text can be restored later.
                query = newText;
                NavigationDrawer drawer = getNavigationDrawer();
                if (drawer != null) {
                    drawer.close();
                }
                // While collapsed the list is filtered with an empty string, so all rows show even
                // though query still holds the typed text.
                if (CommonListFragment.this.searchView.isIconified()) {
                    newText = "";
                }
                CommonListAdapter adapter = (CommonListAdapter) getListAdapter();
                // The adapter is null until the first load posts its result; nothing is filtered
                // then and false is returned.
                if (adapter != null) {
                    filter(adapter, newText);
                    return true;
                }
                return false;
            }
        });
        searchView.setOnCloseListener(new android.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the query makes the next menu preparation collapse the search view.
                query = null;
                return false;
            }
        });
    }

    protected void filterSubmit(CommonListAdapter adapter, String query) {}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (searchView != null) {
            // A non-empty saved query is put back into the view; a null one collapses it below.
            if (query != null && query.length() != 0) {
                searchView.setQuery(query, false);
            }
        }
        if (searchView != null && query == null) {
            searchView.setIconified(true);
        }
        SWCTheme.tintMenu(menu, getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first cancels an active edit mode; only if cancel() declines does it hide the
                // keyboard and pop the back stack.
                if (isListEditMode() && getListEditMode().cancel()) {
                    return true;
                }
                hideSoftKeyboard();
                ExtensionsKt.popBackStack(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideSoftKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodService = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the search view, so nothing is hidden before the menu has
        // been built.
        if (inputMethodService != null && searchView != null) {
            inputMethodService.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions past the adapter's rows, such as the load-more footer spinner, are ignored.
        if (position >= getListAdapter().getCount()) {
            return;
        }
        BaseElement element = (BaseElement) getListAdapter().getItem(position);
        onElementClick(element, v);
    }

    protected void onElementClick(BaseElement element, View view) {
        onElementClick(element);
    }

    protected void onElementClick(BaseElement element) {
        hideSoftKeyboard();

        // Saves the search before navigating so the filter is restored when the user comes back.
        saveSearch();
        element.performTransaction(getActivity().getSupportFragmentManager());
    }

    protected void saveSearch() {
        if (searchView == null) {
            return;
        }
        // An expanded view keeps its text; a collapsed one records null.
        if (!searchView.isIconified()) {
            query = searchView.getQuery();
        } else {
            query = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last visible row reaches the end; for example first 10 plus 10 visible
        // against 20 total gives 20 >= 20 and may load the next page.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            if (shouldLoadMore()) {
                loadMore();
            }
        }
    }

    protected String parseLoadMoreUrl(String answer) {
        return JsonParser.parseLoadMoreUrl(answer);
    }

    protected boolean shouldLoadMore() {
        // Needs a next-page address, no page already loading and an unfiltered adapter.
        return loadMoreUrl != null && !isLoadingMore && isNotFiltered();
    }

    private boolean isNotFiltered() {
        // No adapter counts as filtered, so paging waits for the first load to finish.
        return getListAdapter() != null && ((CommonListAdapter) getListAdapter()).isNotFiltered();
    }

    protected void loadMore() {
        Log.d(getClass().getName() + " more url", NetInteract.getInstance().getHost() + loadMoreUrl);
        // The task reuses NetAT's doInBackground, so this page's answer replaces loadMoreUrl with
        // the next page's address.
        newLoadMoreTask().retryableExecute(loadMoreUrl);
    }

    private NetAT newLoadMoreTask() {
        // Replaces NetAT's full-screen progress with a footer spinner and appends rows instead of
        // replacing them.
        return new NetAT() {

            @Override
            protected void onPreExecute() {
                isLoadingMore = true;
                if (moreProgressBar == null) {
                    moreProgressBar = new ProgressBar(listView.getContext());
                }
                // Removing before adding keeps the single spinner from being attached twice.
                listView.removeFooterView(moreProgressBar);
                listView.addFooterView(moreProgressBar);
            }

            @Override
            public void onPostErrorChecked(ArrayList<BaseElement> list) {
                if (list == null) {
                    // A failed or empty answer appends nothing rather than failing on null.
                    list = new ArrayList<BaseElement>();
                }
                CommonListAdapter adapter = (CommonListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.append(list);
                }
                if (moreProgressBar != null) {
                    listView.removeFooterView(moreProgressBar);
                }
                isLoadingMore = false;
            }

            @Override
            protected void onStop() {
                if (moreProgressBar != null) {
                    listView.removeFooterView(moreProgressBar);
                }
                isLoadingMore = false;
            }

            @Override
            protected RetryableAsyncTask<String, Void, ArrayList<BaseElement>> createNewInstance() {
                // Retries build another load-more task so they keep the footer and append
                // behaviour.
                return newLoadMoreTask();
            }

        };
    }

    public ListEditMode getListEditMode() {
        if (listEditMode == null) {
            listEditMode = createListEditMode();
        }
        return listEditMode;
    }

    public ListEditMode createListEditMode() {
        return null;
    }

    protected AdapterView.OnItemLongClickListener getOnLogClickListener() {
        return null;
    }

    /**
     * Unlike getListEditMode, this never creates the mode.
     */
    public boolean isListEditMode() {
        return listEditMode != null && listEditMode.isEditMode();
    }

    /**
     * Multi-select mode over ItemElement rows whose save action stores the chosen items through
     * FormSaver.
     */
    public class StoreItemsListEditMode extends ListEditMode<ItemElement> {

        public StoreItemsListEditMode() {
            // The drawer supplier is passed only when this fragment shows the navigation drawer;
            // otherwise it always yields null.
            super(CommonListFragment.this.showNavigationDrawer() ? CommonListFragment.this::getNavigationDrawer
                    : () -> null);
            setDismissIfNothingSelected(true);
        }

        @Override
        protected int getMenuRes() {
            return R.menu.store_items;
        }

        @Override
        protected int[] getDoneId() {
            return new int[]{
                    R.id.save
            };
        }

        @Override
        public CommonListAdapter getAdapter() {
            return (CommonListAdapter) getListAdapter();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Pull-to-refresh is disabled while the action mode is shown and re-enabled in
            // onEditModeEnded.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);
            }
            return super.onPrepareActionMode(actionMode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.select_all) {
                // Toggles every element returned by getElements(false) and redraws the list.
                for (ItemElement element : getElements(false)) {
                    toggleElement(element);
                }
                getAdapter().notifyDataSetChanged();
                return true;
            } else {
                return super.onActionItemClicked(actionMode, menuItem);
            }
        }

        @Override
        public void onEditModeEnded(int menuItemId) {
            // The list is captured before the toggles below, so it is the one passed on for
            // saving.
            ArrayList<ItemElement> toProcess = getElements(true);

            for (ItemElement element : toProcess) {
                toggleElement(element);
            }
            getAdapter().notifyDataSetChanged();
            // Only the save item leads to saving: an empty list shows a toast, offline support
            // saves through FormSaver, otherwise a dialog explains offline is unavailable.
            if (menuItemId == R.id.save) {
                if (toProcess.isEmpty()) {
                    Toast.makeText(CommonListFragment.this.getContext(), R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                } else if (NavigationDrawer.serverSupportsOffline(CommonListFragment.this.getContext())) {
                    new FormSaver().saveItems(toProcess);
                } else {
                    NavigationDrawer.offlineNotAvailableDialog(CommonListFragment.this.getContext());
                }
            }
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
            }
        }
    }

    public View getEmptyView() {
        return emptyView;
    }

    public class NetAT extends RetryableAsyncTask<String, Void, ArrayList<BaseElement>> {

        /**
         * Holds the start time from onPreExecute and is replaced by the elapsed nanoseconds at the
         * end of onPostErrorChecked.
         */
        private long time;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            time = System.nanoTime();
            // The centre spinner is skipped when the pull-to-refresh indicator is already
            // spinning.
            if (!swipeRefreshLayout.isRefreshing()) {
                progressView.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<BaseElement> doInBackground(String... params) {
            // A null or empty answer returns null, which isSuccess treats as a failure.
            String answer = NetInteract.getInstance().requestText(params[0], NetInteract.AuthType.SSO);
            if (answer != null && !"".equals(answer)) {
                ArrayList<BaseElement> array = parseAnswer(answer);
                // Runs on the background thread, so loadMoreUrl changes before the results reach
                // the UI.
                loadMoreUrl = parseLoadMoreUrl(answer);
                return array;
            }
            return null;
        }

        @Override
        protected void retryDenied() {
            // When retries are refused, the empty view is shown only if the fragment is still
            // visible.
            if (isVisible()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected RetryableAsyncTask<String, Void, ArrayList<BaseElement>> createNewInstance() {
            // Each retry needs a fresh task because an AsyncTask instance runs only once.
            return new NetAT();
        }

        @Override
        protected void onStop() {
            progressView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        protected boolean isSuccess(ArrayList<BaseElement> array) {
            return array != null;
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        protected boolean isActual() {
            // Results are treated as stale once the fragment is no longer visible.
            return isVisible() && super.isActual();
        }

        @Override
        public void onPostErrorChecked(ArrayList<BaseElement> array) {
            progressView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // Missing results become an empty list, so the adapter is cleared and the empty view
            // can appear.
            if (array == null) {
                array = new ArrayList<BaseElement>();
            }
            Activity activity = getActivity();
            if (activity != null) {
                // An active non-empty query re-filters the new rows, an existing adapter is reset,
                // and only the first load creates one; without an activity the adapter is left
                // untouched.
                if (query != null && !("".equals(query.toString())) && getListAdapter() != null) {
                    ((CommonListAdapter) getListAdapter()).updateAndFilter(array, query);
                } else if (getListAdapter() != null) {
                    ((CommonListAdapter) getListAdapter()).reset(array);
                } else {
                    setListAdapter(createAdapter(array, activity.getLayoutInflater()));
                }
                refreshTitleIfNeeded();
            }
            // The empty view appears only for zero rows while the fragment is visible.
            if (array.size() == 0 && isVisible()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            time = System.nanoTime() - time;
        }

    }
}
