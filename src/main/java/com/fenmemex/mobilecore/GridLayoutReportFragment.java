/*
 * Loads a summary report from the server and draws it as a grid of text cells whose grouped rows
 * can be collapsed. load() builds the request URL from the fragment arguments plus the
 * runtime-query parameters held by QARFormViewModel, then runs a NetAT task. The task's background
 * step passes the response to the view model and parses the title, column count and rows. Its
 * completion step stores the rows in content and calls buildTable. State changes from the view
 * model reload the report, close the screen or open the runtime-query form.
 */
package com.fenmemex.mobilecore;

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
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmemex.mobilecore.client.JsonParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.qar.Canceled;
import com.fenmemex.mobilecore.homescreen.qar.Params;
import com.fenmemex.mobilecore.homescreen.qar.QARFormViewModel;
import com.fenmemex.mobilecore.homescreen.qar.QARState;
import com.fenmemex.mobilecore.homescreen.qar.QueryAtRuntimeFragment;
import com.fenmemex.mobilecore.homescreen.qar.ShouldOpen;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.mobilecore.linkfolders.AddToFolderDialog;
import com.fenmemex.mobilecore.linkfolders.LinkTypeKt;
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI;

import java.util.ArrayList;

public class GridLayoutReportFragment extends Fragment {

    /**
     * Parsed rows of the last completed load; null until one completes, which the menu handlers
     * check before rebuilding or offering quick links. buildTable casts every element to
     * SummaryRow.
     */
    private ArrayList<BaseElement> content = null;

    private String title;
    private GridLayout gridLayout;
    private View progressView, emptyView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * When false, buildTable blanks the leading group cells of non-header rows; the show menu item
     * flips it.
     */
    private boolean showRepeatingValues = false;
    /**
     * Column count from the latest response; it sets the grid width and the span of the expandable
     * cell.
     */
    private int columns;
    private QARFormViewModel qarFormViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The observer is tied to this fragment's lifecycle and routes every state change into
        // onQARUpdate.
        qarFormViewModel = ViewModelProviders.of(this).get(QARFormViewModel.class);
        qarFormViewModel.getData().observe(this, this::onQARUpdate);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.summary_report, menu);
        if (!new QuickLinksAPI().shouldShowAddToQuickLinks()) {
            menu.findItem(R.id.add_to_quick_links).setVisible(false);
        }
    }

    /**
     * Runs on the NetAT background thread. A title that is already set is kept, and only a missing
     * or empty one is taken from the response, while columns is overwritten on every call.
     */
    @Nullable
    public ArrayList<BaseElement> parseAnswer(String answer) {
        if (title == null || "".equals(title)) {
            title = JsonParser.parseReportTitle(answer);
        }
        columns = JsonParser.parseSummaryReportColumns(answer);
        return JsonParser.parseSummaryReportRows(answer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_layout_report, null);

        gridLayout = view.findViewById(R.id.grid_layout);

        progressView = view.findViewById(R.id.progress);
        emptyView = view.findViewById(android.R.id.empty);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.cyanea_accent_reference);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ExtensionsKt.setUpToolbar(this, false);
        // load only starts the asynchronous request, so the title set here is whatever was known
        // before parsing; onPostErrorChecked sets it again when the response arrives.
        load();
        getActivity().setTitle(title);
        initSwipeRefresh();
    }

    protected void load() {
        String url = prepareUrl(getArguments());
        // Appending the runtime-query parameters means a reload after the query form is filled in
        // requests the filtered report.
        url += qarFormViewModel.getParams();
        Log.d("GridLayoutReport url", NetInteract.getInstance().getHost() + url);

        new NetAT().retryableExecute(url);
    }


    /**
     * Picks the source in priority order uuid, id, then a raw url, and returns null when none is
     * present. In a raw URL the first case-insensitive "summary" after "template=reports" becomes
     * "jsonlist", so "?template=reports/summary&x=1" turns into "?template=reports/jsonlist&x=1".
     * Only absolute URLs, detected by "://", get the current scheme.
     */
    public String prepareUrl(Bundle args) {
        String uuid = args.getString("uuid");
        String id = args.getString("id");
        if (uuid != null) {
            return UrlConstructor.getReportUrlByUUId(uuid);
        } else if (id != null) {
            return UrlConstructor.getReportUrlById(id);
        } else {
            String url = args.getString("url");
            if (url != null) {
                url = url.replaceFirst("(?i)(template=reports.*?)summary", "$1jsonlist");
                if (url.contains("://")) {
                    url = NetInteract.getInstance().changeToCurrentScheme(url);
                }
            }
            return url;
        }

    }

    protected void initSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(this::load);
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * One request attempt. RetryableAsyncTask drives retries through createNewInstance, isSuccess
     * and isActual, and reports the outcome through onPostErrorChecked, retryDenied and onStop.
     */
    public class NetAT extends RetryableAsyncTask<String, Void, ArrayList<BaseElement>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // During a pull-to-refresh the swipe spinner already shows activity, so the central
            // progress view appears only for other loads.
            if (!swipeRefreshLayout.isRefreshing()) {
                progressView.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<BaseElement> doInBackground(String... params) {
            String answer = NetInteract.getInstance().requestText(params[0], NetInteract.AuthType.SSO);
            if (answer == null || "".equals(answer)) {
                return null;
            }
            // The view model sees the raw answer before it is parsed, so it can move into a
            // runtime-query state that onQARUpdate then handles.
            qarFormViewModel.handleAnswer(answer, GridLayoutReportFragment.this);
            return parseAnswer(answer);
        }

        @Override
        protected void retryDenied() {
            if (isVisible()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected RetryableAsyncTask<String, Void, ArrayList<BaseElement>> createNewInstance() {
            return new NetAT();
        }

        @Override
        protected void onStop() {
            progressView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        protected boolean isSuccess(ArrayList<BaseElement> result) {
            // A null result still counts as success once the runtime-query flow has started, so no
            // retry is offered while the user is asked for parameters.
            return result != null || qarFormViewModel.isStarted();

        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        protected boolean isActual() {
            return isVisible() && super.isActual();
        }

        @Override
        public void onPostErrorChecked(ArrayList<BaseElement> result) {
            progressView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (result == null) {
                result = new ArrayList<>();
            }
            Activity activity = getActivity();
            // Rows and title are applied only while an activity is attached, while the empty view
            // depends on visibility instead.
            if (activity != null) {
                content = result;
                buildTable();
                activity.setTitle(title);
            }
            if (result.size() == 0 && isVisible()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds every cell from content, so it also re-renders after the repeated-values toggle.
     * Row 0 is the header, and data rows alternate between two background colours by index parity.
     * For each row, the inner scan links its children, and each label becomes one TextView that is
     * added both to the row and to the grid.
     */
    private void buildTable() {
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(columns);
        int i = 0;
        while (i < content.size()) {
            final SummaryRow row = (SummaryRow) content.get(i);

            int j = i + 1;
            //process row children - following rows with rollupLevel == row.rollupLevel - 1, up to the next row of the same or higher level
            while (j < content.size()) {
                SummaryRow child = (SummaryRow) content.get(j);
                // The child test runs before the stop test. For a level 2 row followed by levels
                // 1, 0, 1, 2, both level 1 rows are linked, and the scan stops at the next level 2
                // row.
                if (row.getRollupLevel() - 1 == child.getRollupLevel()) {
                    row.addChild(child);
                }
                if (row.getRollupLevel() <= child.getRollupLevel()) {
                    break;
                }
                j++;
            }
            ArrayList<String> values = row.getLabels();
            int k = 0;
            while (k < values.size()) {
                // Only grouped rows (level above 0) get a toggle, and it sits on their
                // second-to-last label.
                boolean isClickable = row.rollupLevel > 0 && k == values.size() - 2;
                TextView view = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                view.setText(values.get(k));
                if (i == 0) {
                    view.setBackgroundColor(getResources().getColor(R.color.grid_header));
                } else if (i % 2 == 0) {
                    view.setBackgroundColor(getResources().getColor(R.color.grid_1));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.grid_2));
                }

                int gridCols;
                if (isClickable) {
                    // The toggle cell stretches over the remaining columns but one. With 6 columns
                    // and k = 3 it spans 2, which leaves the final column for the last label.
                    gridCols = columns - k - 1;
                    setLeftDrawable(view, R.drawable.ic_expand_less);
                } else {
                    gridCols = 1;
                }
                // Hides repeated group values below the header. Cells before columns - rollupLevel - 2
                // show a blank. For example, with 6 columns and rollupLevel 1, cells 0 to 2 are blanked.
                if (i > 0 && !showRepeatingValues && k < columns - row.rollupLevel - 2) {
                    view.setText(" ");
                }
                // UNDEFINED positions make GridLayout place cells in sequence and wrap to the next
                // row after the set column count.
                GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
                GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, gridCols, GridLayout.FILL);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);
                row.addView(view);
                gridLayout.addView(view, params);
                if (isClickable) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            row.toggleChildrenVisibility();
                            int icon = row.isExpanded() ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
                            setLeftDrawable((TextView) clicked, icon);
                        }
                    });
                } else {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // Other cells pass the click to the row's performTransaction with the
                            // activity's support fragment manager.
                            row.performTransaction(getActivity().getSupportFragmentManager());
                        }
                    });
                }

                k++;
            }
            i++;
        }

    }

    private void setLeftDrawable(TextView view, int id) {
        // Puts the icon, tinted with the not_required_label colour, on the left and clears the
        // other compound drawables.
        view.setCompoundDrawablesWithIntrinsicBounds(ExtensionsKt.getTintedDrawable(view.getContext(), id, R.color.not_required_label), null, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ExtensionsKt.popBackStack(this);
            return true;
        }

        if (item.getItemId() == R.id.show) {
            if (content != null) {
                showRepeatingValues = !showRepeatingValues;
                buildTable();
            }

            return true;
        }

        if (item.getItemId() == R.id.add_to_quick_links) {
            if (content != null) {
                String id = reportIdForQuickLinks();
                // Reports opened by uuid or url have no id argument, so the dialog is not offered
                // for them. The id is parsed into an int and must be a decimal number.
                if (id != null) {
                    AddToFolderDialog.newInstance(title, Integer.parseInt(id), LinkTypeKt.report()).show(getFragmentManager(), "dialog");
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Nullable
    public String reportIdForQuickLinks() {
        Bundle args = getArguments();
        return args != null ? args.getString("id") : null;
    }

    private void onQARUpdate(QARState qarState) {
        // Params reloads with the new parameters, Canceled closes this screen, and ShouldOpen
        // opens the runtime-query form for the given report id; other states are ignored.
        if (qarState instanceof Params) {
            load();
        } else if (qarState instanceof Canceled) {
            ExtensionsKt.popBackStack(this);
        } else if (qarState instanceof ShouldOpen) {
            QueryAtRuntimeFragment.open(this, ((ShouldOpen) qarState).getReportId());
        }
    }
}
