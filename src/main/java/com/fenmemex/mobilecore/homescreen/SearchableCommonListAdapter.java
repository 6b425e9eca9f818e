/*
 * List adapter whose search runs against a server instead of the loaded list: subclasses turn a
 * search token into a URL and the response text into elements. One lazily created filter is
 * reused. Each getWebFilter call binds it to a swipe-refresh layout and starts that layout's
 * spinner, which stays on until results are published.
 */
package com.fenmemex.mobilecore.homescreen;

import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.Filter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmemex.mobilecore.client.NetInteract;

import java.util.ArrayList;

public abstract class SearchableCommonListAdapter
		extends CommonListAdapter {

	Filter webSearchFilter;

	public SearchableCommonListAdapter(ArrayList<BaseElement> aList,
			LayoutInflater inflater) {
		super(aList, inflater);
	}

	public Filter getWebFilter(SwipeRefreshLayout swl) {
		if (webSearchFilter == null) {
			webSearchFilter = new WebSearchFilter();
		}
		((WebSearchFilter) webSearchFilter).setSwipeRefreshLayout(swl);
		return webSearchFilter;
	}

	public abstract ArrayList<BaseElement> parseSearchResults(
			String searchResults);

	public abstract String getSearchUrl(String searchToken);


	class WebSearchFilter extends SimpleFilter {
		private SwipeRefreshLayout swipeRefreshLayout;

		public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
			this.swipeRefreshLayout = swipeRefreshLayout;
			// The layout must be non-null here; the spinner started now is turned off only in
			// publishResults.
			this.swipeRefreshLayout.setRefreshing(true);
		}

		/**
		 * The token is trimmed and percent-encoded for a query parameter. For example " a&b " becomes
		 * "a%26b".
		 */
		private String getURL(CharSequence constraint) {
			String token = Uri.encode(constraint.toString().trim());
			return getSearchUrl(token);
		}

		@Override
		protected ArrayList<BaseElement> getFilteredList(
				CharSequence constraint) {

			String url = getURL(constraint);
			// The request uses SSO authentication, and the raw response text goes unchanged to the
			// subclass parser.
			String searchResults = NetInteract.getInstance().requestText(url, NetInteract.AuthType.SSO);
			return parseSearchResults(searchResults);
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			super.publishResults(constraint, results);
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}
}
