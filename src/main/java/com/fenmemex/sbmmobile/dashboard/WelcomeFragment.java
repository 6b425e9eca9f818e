/*
 * Shows the screen used when the selected app has no saved dashboard. It watches the selected app:
 * while none is set it shows a progress bar, and if a saved dashboard exists it switches to
 * DashboardFragment. Otherwise it offers to create a dashboard, pick an existing one, or change
 * app. A picked dashboard arrives through onDashboardSwitched, which saves it before switching. An
 * OK result from DashboardCreatorFragment sets a flag that onResume turns into the switch.
 */
package com.fenmemex.sbmmobile.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.ServerApp;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;
import com.fenmemex.sbmmobile.sidebar.SBMNavigationDrawer;

public class WelcomeFragment extends Fragment implements OnDashboardSwitchedListener {
    private TextView textView;
    /**
     * Set by onActivityResult and consumed in onResume, so the switch happens only once the
     * fragment is resumed.
     */
    private boolean openDashboard = false;
	private Button createNew;
	private Button useExisting;
	private LinearLayout layout;
	private ProgressBar progress;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome, null);
        textView = (TextView) view.findViewById(R.id.welcome_text);
        layout = (LinearLayout) view.findViewById(R.id.main_content);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        useExisting = (Button) view.findViewById(R.id.use_existing);
        useExisting.setOnClickListener(v -> DashboardSwitcherDialogFragment.show(getChildFragmentManager()));
        createNew = (Button) view.findViewById(R.id.create_new);
        createNew.setOnClickListener(v -> startCreateNew());
        final Button changeApp = (Button) view.findViewById(R.id.change_app);
        changeApp.setOnClickListener(v -> startAppSwitcher());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NavDrawerViewModel navDrawerViewModel = ViewModelProviders.of(getActivity()).get(NavDrawerViewModel.class);
        navDrawerViewModel.getSelectedAppLiveData().observe(getViewLifecycleOwner(), this::onAppSelected);
        navDrawerViewModel.getShowDashboardsLiveData().observe(getViewLifecycleOwner(),
                showDashboards -> DashboardExtensionKt.observeDashboardEnabled(this, showDashboards));
        ExtensionsKt.setUpToolbar(this, true);
    }

    protected void onAppSelected(ServerApp app){
        // A null app means the selection is still pending, so the content is hidden behind the
        // progress bar.
        if (app == null) {
            layout.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }else if (DashboardFragment.isSavedDashboard()){
            toDashboard();
        } else {
            layout.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            initLayout(app);
        }
    }

    protected void initLayout(ServerApp app) {
        // A null or empty app shows a message and hides both dashboard buttons, leaving only
        // change-app. The unsupported flag selects the HTML message over the plain one.
        if (app == null || app.isEmpty()){
            if (app != null && app.isShowUnsupportedMessage()){
                ExtensionsKt.setHtmlText(textView, R.string.no_supported_apps_message);
            } else {
                textView.setText(R.string.no_app_selected);
            }
            createNew.setVisibility(View.GONE);
            useExisting.setVisibility(View.GONE);
        }else{
            // The app name is inserted into the string resource and the result is parsed as HTML.
            String createDashboard = String.format(getResources().getString(R.string.lets_create_dashboard), app.getName());
            textView.setText(Html.fromHtml(createDashboard));
            createNew.setVisibility(View.VISIBLE);
            useExisting.setVisibility(View.VISIBLE);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				FragmentManager fragmentManager = getFragmentManager();
				if (fragmentManager != null) {
					// Home pops the back stack when a fragment manager is available and always
					// reports the item as handled.
					fragmentManager.popBackStack();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	    
    private void startCreateNew() {
        final DashboardCreatorFragment creatorFragment = new DashboardCreatorFragment();
        // The creator targets this fragment with request code 0, so its result arrives in
        // onActivityResult here.
        creatorFragment.setTargetFragment(this, 0);
		transitionTo(creatorFragment, true);
    }
    
    private void startAppSwitcher() {
        final NavigationDrawer sidebar = ExtensionsKt.getNavigationDrawer(this);
        // Only an SBMNavigationDrawer can open the app switcher; with any other drawer the button
        // does nothing.
        if (sidebar instanceof SBMNavigationDrawer) {
            ((SBMNavigationDrawer) sidebar).openDrawer();
            ((SBMNavigationDrawer) sidebar).startAppSwitcher();
        }
    }

	@Override
    public void onDashboardSwitched(NavElement dashboard) {
        // The choice is saved first because DashboardFragment reads the dashboard id from
        // ServerApp.
        ServerApp.setDashboardInfo(dashboard);
        toDashboard();
    }

    public void toDashboard(){
        // Not added to the back stack, so Back does not return to the welcome screen.
        transitionTo(new DashboardFragment(), false);
    }


    private void transitionTo(Fragment newFragment, boolean addToBackStack) {
        // Passes true as the last flag, where DashboardFragment passes false.
        DashboardExtensionKt.transitionTo(this, newFragment, addToBackStack, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves the flag unchanged, so the user stays on this screen.
        if(resultCode == Activity.RESULT_OK){
            openDashboard = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (openDashboard){
            // Cleared before switching so the next resume does not switch again.
            openDashboard = false;
            toDashboard();
        }
    }
}
