/*
 * Lists every application group the server returns, so the user can pick one as the active app.
 * The response text goes through parseAnswer, which also records whether the list is empty only
 * because its apps are unsupported. refreshTitleIfNeeded reads that flag to choose the empty-view
 * message. A tap hands the chosen ServerApp to the activity-scoped NavDrawerViewModel and then
 * closes this screen.
 */
package com.fenmemex.sbmmobile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.SimpleListReportFragment;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;

import java.util.ArrayList;

/**
 * List of user's apps
 */
public class MoreAppsList extends SimpleListReportFragment {

	/**
	 * Set in parseAnswer and read in refreshTitleIfNeeded, so it reflects the last parsed
	 * response.
	 */
	private boolean showUnsupportedWarning = false;

	@Override
	protected AdapterView.OnItemLongClickListener getOnLogClickListener() {
		return null;
	}

	@Override
	public boolean enableSorting() {
		return false;
	}

	@Override
	public void setTitle(Bundle savedInstanceState) {
		getActivity().setTitle(R.string.my_applications);
	}

	@Override
	public ArrayList<BaseElement> parseAnswer(String answer) {
		AppsListData data = JsonNavigationParser.parseMoreApps(answer);
		showUnsupportedWarning = data.emptyBecauseOfUnsupported();
		return new ArrayList<>(data.getAppsOrEmpty());
	}

	@Override
	public String getUrl(Bundle savedInstanceState) {
		// The large fetchSize asks the server for the whole list in one request.
		return "/commonsvc/workcenter/applicationGroup/all?fetchSize=99999";
	}

	@Override
	public void refreshTitleIfNeeded() {
		super.refreshTitleIfNeeded();
		View view = getEmptyView();
		// The message is only swapped when the empty view is a TextView; any other view is left
		// alone.
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (showUnsupportedWarning) {
				ExtensionsKt.setHtmlText(textView, R.string.no_supported_apps_message);
			} else {
				textView.setText(R.string.empty_catalog_text);
			}
		}
	}

	@Override
	protected void onElementClick(BaseElement element) {
		super.onElementClick(element);
		if (element instanceof ServerApp && getActivity() != null) {
			ViewModelProviders.of(getActivity()).get(NavDrawerViewModel.class).selectApp((ServerApp) element);
		}
		// Runs for every click, ServerApp or not, so this list always closes after a selection.
		ExtensionsKt.popBackStack(this);
	}
}
