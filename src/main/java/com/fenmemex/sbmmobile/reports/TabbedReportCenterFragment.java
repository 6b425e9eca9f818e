/*
 * Builds the reports screen as tabs, each a ReportCenterFragment set to one Type, in the order
 * favorites, recent, my, all, optional built-in, scheduled. The built-in tab is added, and each
 * child gets the current app as its local context, only when hasLocalContext is true.
 */
package com.fenmemex.sbmmobile.reports;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.fenmemex.mobilecore.TabbedFragment;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.TabbedAppFragment;

public class TabbedReportCenterFragment extends TabbedAppFragment {

    @Override
    protected TabbedFragment.SectionsPagerAdapter createPagerAdapter() {
        ReportsPagerAdapter adapter = new ReportsPagerAdapter(getChildFragmentManager());
        adapter.addItemByType(ReportCenterFragment.Type.FAVORITE, R.string.submit_favorites);
        adapter.addItemByType(ReportCenterFragment.Type.RECENT, R.string.submit_recent);
        adapter.addItemByType(ReportCenterFragment.Type.MY, R.string.my);
        adapter.addItemByType(ReportCenterFragment.Type.ALL, R.string.all);
        // Built-in reports are listed only inside an application context.
        if (hasLocalContext()){
            adapter.addItemByType(ReportCenterFragment.Type.BUILT_IN, R.string.built_in);
        }
        adapter.addItemByType(ReportCenterFragment.Type.SCHEDULED, R.string.scheduled);
        return adapter;
    }

    @Override
    protected int getTitleRes() {
        return R.string.reports;
    }

    /**
     * Factory that every tab uses for its fragment, so overriding it changes the fragment in every
     * tab.
     */
    protected ReportCenterFragment createReportCenterFragment(){
        return new ReportCenterFragment();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Closes the keyboard left open by a search in the tab being left.
        hideSoftKeyboard(tab);
    }

    protected class ReportsPagerAdapter extends TabbedFragment.SectionsPagerAdapter<ReportCenterFragment.Type>{

        ReportsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createItemByType(ReportCenterFragment.Type type) {
            ReportCenterFragment reportCenterFragment = createReportCenterFragment();
            // The type must be set before the fragment loads, because it picks the URL and parser.
            reportCenterFragment.setType(type);
            if (hasLocalContext()){
                reportCenterFragment.setLocalContext(currentApp);
            }
            return reportCenterFragment;
        }

        @Override
        public long createIdType(ReportCenterFragment.Type item) {
            // The page id comes from the type together with the current app.
            return fragmentIdByEnumAndCurrentApp(item);
        }
    }
}
