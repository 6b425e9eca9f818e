/*
 * Lists forms that can be filled in offline, taken from JsonParser.getOfflineSubmitList on a
 * background task instead of from a URL. That is why getUrl returns an empty string and
 * parseAnswer returns null. Each row gets a delete icon, which removes the element and reloads the
 * list, and a refresh icon, which calls store. Long clicks are turned off.
 */
package com.fenmemex.mobilecore.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.JsonParser;
import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.homescreen.SubmitNavElement;

import java.util.ArrayList;

public class OfflineSubmitFragment extends CommonListFragment {

  @Override
  public void setTitle(Bundle arguments) {
  }

  @Override
  public String getUrl(Bundle arguments) {
    return "";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View res = inflater.inflate(R.layout.list_fragment, null);
    TextView emptyView = res.findViewById(android.R.id.empty);
    emptyView.setText(R.string.offline_submit_empty_text);
    return res;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The list loads only on a fresh creation with no adapter, so a fragment restored from saved
    // state does not start a load here.
    if (savedInstanceState == null && getListAdapter() == null) {
      loadList();
    }
  }

  @Override
  protected CommonListAdapter createAdapter(ArrayList<BaseElement> elements, LayoutInflater inflater) {
    return new CommonListAdapter(elements, inflater) {
      @Override
      protected void setUpInfoViewForNavElement(final BaseElement element, ImageView info) {
        info.setVisibility(View.VISIBLE);
        info.setImageResource(R.drawable.ic_delete_white_36dp);
        // Removal happens first, so the reload that follows no longer shows the deleted element.
        info.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ((SubmitNavElement)element).remove();
            Toast.makeText(OfflineSubmitFragment.this.getContext(), R.string.offline_submit_removed, Toast.LENGTH_SHORT).show();
            OfflineSubmitFragment.this.loadList();
          }
        });
      }

      @Override
      protected void setUpFavorites(final BaseElement element, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.ic_refresh_white_24dp);
        // store gets the clicked view's context, and the list is not reloaded afterwards.
        imageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ((SubmitNavElement)element).store(v.getContext());
          }
        });
      }
    };
  }

  @Override
  protected AdapterView.OnItemLongClickListener getOnLogClickListener() {
    // disabled for this fragment:
    return null;
  }

  /**
   * NetAT is used only for its background execution and retry handling. The data comes from
   * JsonParser, not from a request.
   */
  protected void loadList() {
    new NetAT() {
      @NonNull
      @Override
      protected ArrayList<BaseElement> doInBackground(String... params) {
        return JsonParser.getOfflineSubmitList();
      }
    }.retryableExecute();
  }


  /**
   * loadList never fetches response text, so there is nothing to parse.
   */
  @Override
  public ArrayList<BaseElement> parseAnswer(String result) {
    return null;
  }
}
