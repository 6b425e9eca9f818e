/*
 * Base fragment for a report shown as a list: it builds the request URL from its arguments, parses
 * the JSON answer into elements, title and sort settings, and adds a sort dialog and a
 * query-at-runtime parameter form. A QARFormViewModel holds the form's state, and its updates
 * reload the list, close the fragment or reopen the form. loadList holds back the request while a
 * runtime-query report has no parameters yet. getUrl appends the current sort and form parameters,
 * so each reload reflects them.
 */
package com.fenmemex.mobilecore.homescreen;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.JsonParser;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.homescreen.qar.Canceled;
import com.fenmemex.mobilecore.homescreen.qar.Params;
import com.fenmemex.mobilecore.homescreen.qar.QARFormViewModel;
import com.fenmemex.mobilecore.homescreen.qar.QARState;
import com.fenmemex.mobilecore.homescreen.qar.QARStateKt;
import com.fenmemex.mobilecore.homescreen.qar.QueryAtRuntimeFragment;
import com.fenmemex.mobilecore.homescreen.qar.ShouldOpen;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;

import java.util.ArrayList;

public abstract class BaseListingReportFragment extends CommonListFragment {
    protected String title;

    /**
     * Replaced by each parsed answer; while it is null, hasSortModifier is false and the sort
     * dialog is not offered.
     */
    private SortModifier sortModifier;
    private QARFormViewModel qarFormViewModel;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created in onCreate, before any load, because getUrl, parseAnswer and loadList all read
        // it.
        qarFormViewModel = ViewModelProviders.of(this).get(QARFormViewModel.class);
        qarFormViewModel.getData().observe(this, s -> onQARUpdate(s));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips loading when the fragment is restored from saved state.
        if(savedInstanceState == null) {
        	loadList();
        }
    }

	@Override
    public String getUrl(Bundle arguments) {
        // Source precedence: an explicit url, then a feed aggregation, then report id, uuid and
        // reportRef, and finally a table id or else an app group, together with Target and
        // QueryName.
        String url;
        if (arguments.containsKey("url")) {
            url = arguments.getString("url");
        } else if (arguments.containsKey("feedaggregation")) {
            url = UrlConstructor.getActivityUrl(arguments.getString("feedaggregation"));
        } else {
            String reportId = arguments.getString("id");
            if (reportId != null) {
                url = UrlConstructor.getReportUrlById(reportId);
            } else {
                String reportUuid = arguments.getString("uuid");
                String reportRef = arguments.getString("reportRef");
                if (reportUuid != null) {
                    url = UrlConstructor.getReportUrlByUUId(reportUuid);
                } else if (reportRef != null) {
                    url = UrlConstructor.getReportUrl(reportRef);
                } else {
                    String target = arguments.getString("Target");
                    String startWith = arguments.getString("QueryName");
                    String appGroupId = arguments.getString("AppGroupId");
                    String tableId = arguments.getString("tableid");
                    if(tableId != null) {
                        url = UrlConstructor.getReportByTable(tableId, target, startWith);
                    } else {
                        url = UrlConstructor.getReportByAppGroup(appGroupId, target, startWith);
                    }
                }
            }
        }
        // The sort part is joined with &, so it relies on the base URL already having a query
        // string; the form's parameters are appended as returned, with no separator added here.
        if (hasSortModifier()) url += "&" + sortModifier.getUrlParams();
        url += qarFormViewModel.getParams();
        return url;
    }

    @Override
    public void setTitle(Bundle arguments) {
        String newTitle = getArguments().getString("title");
        // Keeps the previous title when the arguments carry none.
        title = newTitle == null ? title : newTitle;
        getActivity().setTitle(title);
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(final String answer) {
    	// The title from the JSON is used only when no title came from the arguments.
    	if(title == null || "".equals(title)) {
    		title =  JsonParser.parseReportTitle(answer);
    	}
        sortModifier = JsonParser.parseSortInfo(answer);
        ArrayList<BaseElement> elements =  JsonParser.parseListingReport(answer);
        qarFormViewModel.handleAnswer(answer, this);
        return elements;
    }

    @Override
    public void refreshTitleIfNeeded() {
        CharSequence sequence = getActivity().getTitle();
        
        if ((sequence == null) || ("".equals(sequence))) {
            getActivity().setTitle(title);
        }
    }

    @Override
    protected void initSwipeRefresh() {
        // Pull-to-refresh keeps the current search text and calls the parent loadList directly,
        // which skips this class's spinner setup and runtime-query check.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (searchView != null) {
                query = searchView.getQuery();
            }
            BaseListingReportFragment.super.loadList();
        });
        swipeRefreshLayout.setEnabled(true);
    }

    @Override
    protected void loadList() {
        // The spinner is shown only when a list is already displayed; on the first load there is
        // no adapter yet.
        if (getListAdapter() != null) {
        	swipeRefreshLayout.setProgressViewOffset(false, -100, 11);
        	swipeRefreshLayout.setRefreshing(true);
        }
        // A runtime-query report without parameters opens the form instead of loading; a Params
        // update from the form then calls loadList again.
        if (isEmptyQAR() && qarFormViewModel.shouldShowForm()) {
            QueryAtRuntimeFragment.open(this);
        } else {
            super.loadList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == R.id.sort) && hasSortModifier()) {
            // The menu item stays disabled while the dialog is open and is re-enabled by OK,
            // Cancel or dismissing the dialog, so only one sort dialog opens at a time.
            item.setEnabled(false);
            final ArrayAdapter<SortColumn> adapter = new ArrayAdapter<SortColumn>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, sortModifier.getSortColumns()){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    SortColumn sortColumn = getItem(position);
                    textView.setText(sortColumn.getText());
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sortColumn.getIcon(), 0);
                    return view;
                }

                // Columns that are not editable are listed but cannot be clicked.
                @Override
        		public boolean isEnabled(int position) {
        			return getItem(position).isEditable();
        		}
            };
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sorted_by)
                    .setAdapter(adapter, null)
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> item.setEnabled(true))
                    .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                        // Column choices take effect only on OK, then the list reloads so getUrl
                        // picks up the new sort parameters.
                        sortModifier.apply();
                        loadList();
                        item.setEnabled(true);
                    })
                    .setOnCancelListener(dialogInterface -> item.setEnabled(true))
                    .show();
            ListView listView = dialog.getListView();
            // Each click changes the modifier's column state at once and redraws the rows so their
            // icons update; nothing reloads until OK.
            listView.setOnItemClickListener((parent1, view, position, rowId) -> {
                sortModifier.clickItem(position);
                adapter.notifyDataSetChanged();
            });
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected boolean hasSortModifier() {
        return (sortModifier != null) && sortModifier.isEditable();
    }

    /**
     * Params reloads with the new parameters, Canceled leaves the report by popping the back
     * stack, and ShouldOpen opens the form for the given report id; other states are ignored.
     */
    private void onQARUpdate(QARState state) {
        if(state instanceof Params) {
            loadList();
        } else if (state instanceof Canceled) {
            ExtensionsKt.popBackStack(this);
        } else if (state instanceof ShouldOpen) {
            QueryAtRuntimeFragment.open(this, ((ShouldOpen) state).getReportId());
        }
    }

    /**
     * True only for a report flagged isQAR in its arguments, with no parameters entered yet, when
     * the server supports runtime queries.
     */
    private boolean isEmptyQAR() {
        return getArguments() != null
                && getArguments().getBoolean("isQAR", false)
                && !qarFormViewModel.hasParams()
                && QARStateKt.serverSupportsQAR();
    }
}
