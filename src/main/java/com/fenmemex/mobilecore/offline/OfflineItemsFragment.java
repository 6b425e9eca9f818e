/*
 * Lists the offline items stored in the local database, shows when they were last synced, and lets
 * the user start a full sync by swiping or a single-item sync from each row's refresh icon.
 * loadList reads every OfflineItem row on a background task, wraps each one in an
 * OfflineItemElement, and once the result is posted it updates the last-synced label and reapplies
 * any active search. Between onResume and onPause a sync status observer keeps the swipe spinner
 * in step with the sync and reloads the list when the sync stops. Searching runs a LIKE query over
 * searchableText and highlights the matching line in each result's description.
 */
package com.fenmemex.mobilecore.offline;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.DateParser;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.LoadableIcon;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.PendingForm;
import com.fenmemex.mobilecore.offline.sync.SyncAdapter;
import com.fenmemex.mobilecore.offline.sync.SyncUtils;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class OfflineItemsFragment extends BaseOfflineListFragment {

  private TextView lastSyncedLabel;
  private Object syncHandle;
  /**
   * The observer is registered only between onResume and onPause. Its work is posted to the UI
   * thread because it touches the spinner and the label.
   */
  private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {
    public void onStatusChanged(final int which) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          boolean refreshing = SyncUtils.isRefreshing();
          swipeRefreshLayout.setRefreshing(refreshing);
          if (!refreshing) {
            // Reloading when the sync ends also replaces the "in progress" text with the real
            // last-synced value.
            loadList();
          } else {
            lastSyncedLabel.setText(R.string.sync_in_progress);
          }
        }
      });
    }
  };

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.offline_list_fragment, null);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    lastSyncedLabel = view.findViewById(R.id.last_synced_label);
    lastSyncedLabel.setClickable(true);
    // The label also works as a cancel button: a click stops a running sync and does nothing when
    // no sync is running.
    lastSyncedLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (SyncUtils.isRefreshing()) {
          SyncUtils.cancelSync();
        }
      }
    });
  }

  @Override
  protected CommonListAdapter createAdapter(ArrayList<BaseElement> elements,
      LayoutInflater inflater) {
    return new OfflineItemsAdapter(elements, inflater);
  }

  @Override
  protected void initSwipeRefresh() {
    // A pull only requests the sync. The spinner is then switched on and off by
    // syncStatusObserver, not here.
    swipeRefreshLayout.setOnRefreshListener(SyncUtils::requestSync);
    swipeRefreshLayout.setColorSchemeResources(R.color.cyanea_accent_reference, R.color.empty_required_label,
        R.color.filled_required_label);
    swipeRefreshLayout.setEnabled(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    searchView.setQueryHint(getString(R.string.offline_search_hint));
  }

  /**
   * Any visible row refresh, an observer callback or a per-item sync ends here, so every reload
   * rebuilds the whole list from the database.
   */
  protected void loadList() {
    new CommonListFragment.NetAT() {
      private String lastUpdated;

      @NonNull
      @Override
      protected ArrayList<BaseElement> doInBackground(String... params) {
        SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();
        ArrayList<BaseElement> lst = new ArrayList<>();
        for (OfflineItem offlineItem : CupboardFactory.cupboard().withDatabase(db).query(OfflineItem.class).list()) {
          lst.add(new OfflineItemElement(offlineItem));
        }
        // With SQL's default ascending order, get() returns the row with the smallest lastUpdated
        // value.
        OfflineItem recent = CupboardFactory.cupboard().withDatabase(db).query(OfflineItem.class)
            .orderBy("lastUpdated").get();
        // If the table is empty, lastUpdated stays null and the label is hidden below.
        if (recent != null) {
          this.lastUpdated = DateParser.lastUpdatedText(recent.lastUpdated);
        }
        return lst;
      }
      @Override
      public void onPostErrorChecked(ArrayList<BaseElement> result) {
        super.onPostErrorChecked(result);
        if (lastSyncedLabel != null) {
          lastSyncedLabel.setText(getLastSyncedString(lastUpdated));
          lastSyncedLabel.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
        }
        // Without this step, a reload would show the full list even though the search box still
        // holds a query.
        if (query != null && query.length() > 0) {
          filter((OfflineItemsAdapter) getListAdapter(), query.toString());
        }
      }
    }.retryableExecute();
  }

  /**
   * The last_synced resource needs exactly one placeholder. A null argument is formatted as the
   * text "null", but loadList hides the label in that case.
   */
  protected String getLastSyncedString(String lastUpdated) {
    return String.format(getResources().getString(R.string.last_synced), lastUpdated);
  }

  public Uri getUriToObserve() {
    return OfflineItem.URI;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both pending and active sync changes are watched. The handle is kept so that onPause can
    // unregister the observer.
    syncHandle = ContentResolver.addStatusChangeListener(
        ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncStatusObserver);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clearing the handle makes a repeated onPause a no-op instead of a second removal.
    if (syncHandle != null) {
      ContentResolver.removeStatusChangeListener(syncHandle);
      syncHandle = null;
    }
  }

  /**
   * Every row is shown expanded. The favorites icon is replaced by a per-item sync button, and the
   * adapter supplies its own search filter.
   */
  private class OfflineItemsAdapter extends OfflineListAdapter {

    private OfflineSearchFilter offlineSearchFilter = null;

    OfflineItemsAdapter(ArrayList<BaseElement> lst, LayoutInflater li) {
      super(lst, li);
    }

    @Override
    protected void setUpFavorites(BaseElement e, ImageView imageView) {
      imageView.setVisibility(View.VISIBLE);
      imageView.setImageResource(R.drawable.ic_refresh_white_24dp);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
              // syncItem runs off the UI thread, and loadList runs only after it returns, so the
              // row shows the new sync state.
              SyncAdapter.syncItem(((OfflineItemElement) e).offlineItem);
              return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
              loadList();
            }
          }.execute();
        }
      });
      disableImageIfInProgress((OfflineElement) e, imageView);
    }

    @Override
    protected boolean isExpanded(int position) {
      return true;
    }

    /**
     * The filter is created on first use and reused for every later query.
     */
    public Filter getOfflineFilter() {
      if (offlineSearchFilter == null) {
        offlineSearchFilter = new OfflineSearchFilter();
      }
      return offlineSearchFilter;
    }

    class OfflineSearchFilter extends SimpleFilter {
      @Override
      protected ArrayList<BaseElement> getFilteredList(CharSequence constraint) {

        String currentQuery = constraint.toString(); // with upper/lowercase
        // '^' is the LIKE escape character
        String escaped = currentQuery.replace("^", "^^").replace("%", "^%").replace("_", "^_");
        // ^ is doubled before % and _ are prefixed, so the added escapes are not doubled again.
        // For example, 5%_^ becomes 5^%^_^^ and the pattern %5^%^_^^%, which matches that literal
        // text anywhere in searchableText.
        List<OfflineItem> ois = CupboardDBHelper.getReadable().query(OfflineItem.class)
            .withSelection("searchableText like ? ESCAPE '^'", '%' + escaped + '%').list();
        ArrayList<BaseElement> list = new ArrayList<>();
        for (OfflineItem offlineItem : ois) {
          OfflineItemElement e = new OfflineItemElement(offlineItem);
          // highlight returns an empty string when no line can be cut out, and
          // getDescriptionAsCharSequence then falls back to the last-synced text.
          e.searchDescription = highlight(currentQuery, offlineItem);
          list.add(e);
        }
        return list;
      }

      // Returns the line of searchableText containing the match, with the match highlighted
      private CharSequence highlight(String look, OfflineItem offlineItem) {
        // A match gets a highlight only if it has a newline both before and after it. For "a\nfoo
        // bar\nb" and "bar": the first index is 6, the line runs from 2 to 9, giving "foo bar",
        // and the span covers 4 to 7. A match in the first or last line returns "".
        int firtsStartInd = indexOfIgnoreCase(offlineItem.searchableText, look);
        if (firtsStartInd != -1) {
          int strStart = offlineItem.searchableText.lastIndexOf("\n", firtsStartInd);
          int strEnd = offlineItem.searchableText.indexOf("\n", firtsStartInd + look.length());
          if (strStart != -1 && strEnd != -1) {
            String str = offlineItem.searchableText.substring(strStart + 1, strEnd);
            // The match is searched again inside the cut-out line, because its offset there
            // differs from its offset in the full text.
            int startInd = indexOfIgnoreCase(str, look);
            int endInd = startInd + look.length();
            Spannable span = new SpannableString(str);
            span.setSpan(new BackgroundColorSpan(Color.YELLOW), startInd, endInd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
          }
        }
        return "";
      }

      private int indexOfIgnoreCase(String base, String str) {
        // Both strings are lowercased with the default locale, which gives a case-insensitive
        // search like the SQL LIKE match.
        return base.toLowerCase().indexOf(str.toLowerCase());
      }

    }
  }

  /**
   * The query is trimmed before filtering, so leading and trailing spaces neither narrow the LIKE
   * match nor take part in the highlight.
   */
  @Override
  protected void filter(CommonListAdapter adapter, String currentQuery) {
    ((OfflineItemsAdapter) adapter).getOfflineFilter().filter(currentQuery.trim());
  }

  /**
   * Pairs a stored OfflineItem with its list row. searchDescription is set only on rows built by
   * the search filter.
   */
  private class OfflineItemElement extends OfflineElement {

    OfflineItem offlineItem;
    CharSequence searchDescription = null;

    public OfflineItemElement(OfflineItem offlineItem) {
      super(offlineItem.title, 0);
      this.offlineItem = offlineItem;
      // These narrowing casts keep only the low 32 bits of each long id.
      projectId = (int) offlineItem.projectId;
      tableId = (int) offlineItem.tableId;
      recordId = (int) offlineItem.recId;
    }

    @Override
    public CharSequence getDescriptionAsCharSequence() {
      // A search result shows its highlighted line. Any other row shows when its own item was last
      // updated.
      if (!TextUtils.isEmpty(searchDescription)) {
        return searchDescription;
      }
      String lastUpdated = DateParser.lastUpdatedText(offlineItem.lastUpdated);
      return getLastSyncedString(lastUpdated);
    }

    @Override
    public boolean isActive() {
      return offlineItem.active;
    }

    @Override
    public Fragment prepareFragment() {
      Fragment f = super.prepareFragment();
      Bundle args = f.getArguments();
      // These arguments mark the fragment as offline and give it the stored url. This requires
      // super.prepareFragment to have set arguments, otherwise putBoolean fails on null.
      args.putBoolean("offline", true);
      args.putString("url", offlineItem.url);
      f.setArguments(args);
      return f;
    }

    @Override
    long getStoredId() {
      return offlineItem._id;
    }

    @Override
    void refresh() {
      // The item is reloaded from the database, and the icon is recomputed from the item's new
      // sync state.
      offlineItem = offlineItem.refresh();
      loadableIcon = getIconByState(offlineItem.syncState);
    }

    @Override
    public void remove() {
      offlineItem.remove();
    }

    protected LoadableIcon initIcon() {
      return getIconByState(offlineItem.syncState);
    }
    @Override
    public LoadableIcon getIconByState(PendingForm.SyncState syncState) {
      // The WAITING state gets the "new" icon, and every other state uses the base mapping.
      if (syncState == PendingForm.SyncState.WAITING) {
        return getNewIcon();
      }
      return super.getIconByState(syncState);
    }

    @Override
    boolean isInProgress() {
      return offlineItem.syncState == PendingForm.SyncState.IN_PROGRESS;
    }
  }

}
