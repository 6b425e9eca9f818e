/*
 * Shows the forms that are queued for submission. They are loaded from the local database on a
 * background task, and the list observes PendingForm.URI. A floating button starts
 * DelayedSubmitReceiver.submit at once. Tapping an entry reopens its form in a
 * TransitionFormFragment built from the stored bundle, and cancels any notification that carries
 * the form's id.
 */
package com.fenmemex.mobilecore.offline;

import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.LoadableIcon;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import java.util.ArrayList;

public class OfflineQueue extends BaseOfflineListFragment {

  @Override
  protected CommonListAdapter createAdapter(ArrayList<BaseElement> elements, LayoutInflater inflater) {
    return new OfflineListAdapter(elements, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base layout is reused. Only the empty-list text and the floating button are customised
    // here.
    View res = super.onCreateView(inflater, container, savedInstanceState);
    ((TextView) res.findViewById(android.R.id.empty)).setText(R.string.offline_queue_empty_text);
    View fabButton = res.findViewById(R.id.fab_button);
    fabButton.setVisibility(View.VISIBLE);
    // The button submits right away from the view's context, without waiting for the scheduled
    // job.
    fabButton.setOnClickListener(view -> DelayedSubmitReceiver.submit(view.getContext()));
    return res;
  }

  @Override
  protected void loadList() {
    new CommonListFragment.NetAT() {

      @NonNull
      @Override
      protected ArrayList<BaseElement> doInBackground(String... params) {
        SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();
        ArrayList<BaseElement> lst = new ArrayList<>();
        // Rows appear in the order that PendingForm.list returns them.
        for (PendingForm offlineItem : PendingForm.list(db)) {
          lst.add(new PendingFormElement(offlineItem));
        }
        return lst;
      }

    }.retryableExecute();
  }

  private static class PendingFormElement extends OfflineElement {

    PendingForm form;

    public PendingFormElement(PendingForm form) {
      // Rows are labelled "transitionName title". _id is unboxed here, so every listed form needs
      // a non-null id.
      super(form.transitionName + " " + form.title, form._id.intValue());
      this.form = form;
    }

    @Override
    long getStoredId() {
      return form._id;
    }

    @Override
    void refresh() {
      // refresh can return null, for example when the row has gone. The old form and icon are then
      // kept.
      PendingForm p = form.refresh();
      if (p != null) {
        form = p;
        loadableIcon = getIconByState(form.syncState);
      }
    }

    @Override
    public void remove() {
      form.remove();
    }

    @Override
    public void performTransaction(FragmentManager fragmentManager) {
      Fragment fragment = new TransitionFormFragment();
      fragment.setArguments(form.prepareBundle());
      fragment.setRetainInstance(true);
      // commitAllowingStateLoss lets the transaction run even after the activity has saved its
      // state, though it is lost if that state is restored.
      fragmentManager
          .beginTransaction()
          .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
          .replace(R.id.content_fragment, fragment, "form")
          .addToBackStack(null)
          .commitAllowingStateLoss();
      // This cancels any notification posted under the same id as the form, because the user is
      // now opening the form.
      if (form._id != null) {
        NotificationManager notificationManager = (NotificationManager)
            RunningApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(form._id.intValue());
      }
    }

    @Override
    protected LoadableIcon initIcon() {
      return getIconByState(form.syncState);
    }

    @Override
    boolean isInProgress() {
      return form.syncState == PendingForm.SyncState.IN_PROGRESS;
    }
  }

  @Override
  public Uri getUriToObserve() {
    return PendingForm.URI;
  }

}
