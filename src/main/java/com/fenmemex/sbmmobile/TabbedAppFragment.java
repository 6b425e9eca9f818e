/*
 * Abstract tabbed fragment that rebuilds its pages whenever the activity-wide selected app
 * changes. The pager is not set up when the fragment is created. It waits for the first non-null
 * app from NavDrawerViewModel and rebuilds again on each later change.
 */
package com.fenmemex.sbmmobile;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import com.fenmemex.mobilecore.TabbedFragment;
import com.fenmemex.sbmmobile.sidebar.NavDrawerViewModel;

public abstract class TabbedAppFragment extends TabbedFragment {

    protected ServerApp currentApp;

    protected boolean hasLocalContext() {
        return currentApp != null && currentApp.hasLocalContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NavDrawerViewModel viewModel = ViewModelProviders.of(getActivity()).get(NavDrawerViewModel.class);
        // Bound to the view lifecycle, so updates stop when the view is destroyed and resume with
        // the current value when it is recreated.
        viewModel.getSelectedAppLiveData().observe(getViewLifecycleOwner(), this::onAppChanged);
    }

    @Override
    protected boolean shouldSetupPagerAdapter() {
        return false;
    }

    private void onAppChanged(ServerApp app) {
        this.currentApp = app;
        if (app != null) {
            setupPagerAdapter(true);
        }
    }

    protected long fragmentIdByEnumAndCurrentApp(Enum typeEnum) {
        // Combines the tab and the app into one id, e.g. ordinal 2 with app id 5 gives 52, or 2
        // when no app is set. Ids stay distinct per app only while ordinals stay below 10.
        long currentAppPart = currentApp != null ? currentApp.getId() * 10 : 0;
        return typeEnum.ordinal() + currentAppPart;
    }
}
