/*
 * Base for lists of offline items that refresh themselves when the data behind a content URI
 * changes. On resume it creates a main-thread ContentObserver once, registers it for the
 * subclass's URI and its descendants, then loads the list; on pause it unregisters it. A change
 * notification that carries an id query parameter refreshes only the matching row through
 * OfflineListAdapter, and any other notification reloads the whole list. Rows are OfflineElement
 * subclasses that supply refresh, progress, removal and stored-id behaviour, and the adapter turns
 * each row's info icon into a delete button that is hidden while the item is in progress.
 */
package com.fenmemex.mobilecore.offline;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.ItemElement;
import com.fenmemex.mobilecore.homescreen.LoadableIcon;
import com.fenmemex.mobilecore.homescreen.LoadableVectorIcon;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import java.util.ArrayList;

public abstract class BaseOfflineListFragment extends CommonListFragment {

    /**
     * Created lazily in onResume and kept across pause and resume, so the same instance is
     * registered and later unregistered.
     */
    private OfflineObserver observer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout params from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.list_fragment, null);
    }

    @Override
    public void setTitle(Bundle arguments) {
        // The title changes only when the arguments contain one; otherwise the activity keeps its
        // current title.
        if (arguments != null && arguments.containsKey("title")) {
            getActivity().setTitle(arguments.getString("title"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (observer == null) {
            // A handler on the main looper makes onChange run on the UI thread, where the adapter
            // and list may be touched.
            Handler handler = new Handler(Looper.getMainLooper());
            observer = new OfflineObserver(handler);
        }
        // Subclasses that keep the default null URI get no change notifications and only load the
        // list here.
        if (getUriToObserve() != null) {
            getContext().getContentResolver().registerContentObserver(getUriToObserve(), true, observer);
        }
        loadList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public String getUrl(Bundle arguments) {
        return "";
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(String answer) {
        return null;
    }

    /**
     * Returning null means no observer is registered; subclasses override this to watch their own
     * data.
     */
    public Uri getUriToObserve() {
        return null;
    }

    class OfflineObserver extends ContentObserver {

        public OfflineObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfchange, Uri uri) {
            Log.d("OfflineObserver", "change! " + uri);
            // For example, a change on a URI with ?id=7 refreshes only the row whose stored id is
            // 7, while a URI without id reloads the whole list.
            String id = uri.getQueryParameter("id");
            if (id != null) {
                //get adapter, update item
                OfflineListAdapter adapter = (OfflineListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.updateItemById(Long.parseLong(id));
                }
            } else {
                loadList();
            }
        }
    }

    class OfflineListAdapter extends CommonListAdapter {

        OfflineListAdapter(ArrayList<BaseElement> elements, LayoutInflater inflater) {
            super(elements, inflater);
        }

        @Override
        protected void makeInfoClicable(int position, final ImageView infoView) {
            infoView.setImageResource(R.drawable.ic_delete_white_36dp);
            infoView.setVisibility(View.VISIBLE);
            infoView.setClickable(true);
            // Every row is expected to be an OfflineElement; the cast element is captured by the
            // click handler below.
            BaseElement item = (BaseElement) (getItem(position));
            final OfflineElement element = (OfflineElement) item;

            infoView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removes the item, then reloads the whole list so the deleted row disappears.
                    element.remove();
                    loadList();
                }
            });
            disableImageIfInProgress(element, infoView);
        }

        void disableImageIfInProgress(OfflineElement element, ImageView infoView) {
            // Because rows are reused, the enabled state is set on every bind; an in-progress item
            // also hides the icon, which was made visible above.
            if (element.isInProgress()) {
                infoView.setEnabled(false);
                infoView.setVisibility(View.INVISIBLE);
            } else {
                infoView.setEnabled(true);
            }
        }

        void updateItemById(long id) {
            for (BaseElement element : elements) {
                OfflineElement offElement = (OfflineElement) element;
                // Stops at the first match; an id not present in the list causes no redraw.
                if (offElement.getStoredId() == id) {
                    offElement.refresh();
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public abstract static class OfflineElement extends ItemElement {
        public OfflineElement(String _name, int _id) {
            super(_name, _id);
        }

        /**
         * Any state other than in progress or error shows the upload icon.
         */
        public LoadableIcon getIconByState(PendingForm.SyncState syncState) {
            switch (syncState) {
                case IN_PROGRESS:
                    return new LoadableVectorIcon(R.drawable.request_offline_sync66x66);
                case ERROR:
                    return new LoadableVectorIcon(R.drawable.ic_sync_problem_circle);
                default:
                    return new LoadableVectorIcon(R.drawable.ic_cloud_upload_circle);
            }
        }

        abstract void refresh();

        abstract boolean isInProgress();

        abstract void remove();

        abstract long getStoredId();
    }
}
