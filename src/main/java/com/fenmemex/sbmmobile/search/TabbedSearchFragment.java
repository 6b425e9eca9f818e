/*
 * Hosts one SearchFragment per SearchType in tabs and carries the typed query between them. The
 * query starts from the "query" argument. It is copied from a tab when that tab is unselected or
 * before the pager is rebuilt. It is then pushed into the tab being selected and into each newly
 * created fragment.
 */
package com.fenmemex.sbmmobile.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.fenmemex.mobilecore.TabbedFragment;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.TabbedAppFragment;

public class TabbedSearchFragment extends TabbedAppFragment {

    private CharSequence query;

    protected int getTitleRes() {
        return R.string.search_items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            query = args.getString("query");
        }
    }

    protected TabbedFragment.SectionsPagerAdapter createPagerAdapter() {
        final SearchPagerAdapter spa = new SearchPagerAdapter(getChildFragmentManager());
        // Tab order is All, then the two current-app tabs only when hasLocalContext() holds, then
        // All - My project.
        spa.addItemByType(new SearchFragment.SearchType(false), "All");
        if (hasLocalContext()) {
            spa.addItemByType(new SearchFragment.SearchType(currentApp, false), currentApp.getName());
            spa.addItemByType(new SearchFragment.SearchType(currentApp, true), currentApp.getName() + " - My project");
        }
        spa.addItemByType(new SearchFragment.SearchType(true), "All - My project");
        return spa;
    }

    protected void setupPagerAdapter(boolean force) {
        // Captures the visible tab's query before the pager is rebuilt, so the new fragments
        // receive it.
        saveQuery();
        super.setupPagerAdapter(force);
    }

    private void saveQuery() {
        if (mSectionsPagerAdapter != null) {
            // Assumes every page is a SearchFragment; the adapter only creates those.
            final SearchFragment f = (SearchFragment) mSectionsPagerAdapter.findFragment(mViewPager.getCurrentItem());
            query = f.getQuery();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);
        final SearchFragment f = (SearchFragment) mSectionsPagerAdapter.findFragment(tab.getPosition());
        f.setQuery(query);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        final SearchFragment f = (SearchFragment) mSectionsPagerAdapter.findFragment(tab.getPosition());
        query = f.getQuery();
        // Leaving a tab cancels its edit mode so a selection does not persist in a hidden tab.
        if (f.isListEditMode()) {
            f.getListEditMode().cancel();
        }
    }

    protected class SearchPagerAdapter extends TabbedFragment.SectionsPagerAdapter<SearchFragment.SearchType> {
        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createItemByType(SearchFragment.SearchType type) {
            final SearchFragment f = new SearchFragment();
            f.setType(type);
            if (query != null) {
                f.setQuery(query);
            }
            return f;
        }

        @Override
        public long createIdType(SearchFragment.SearchType type) {
            // myProjects adds 1, a null localContext adds 10, and the current app id times 100 is
            // added. With app id 3, the four tabs get 310, 300, 301 and 311, which are distinct.
            long result = type.myProjects ? 1 : 0;
            if (type.localContext == null) {
                result += 10;
            }
            if (currentApp != null) {
                result += currentApp.getId() * 100;
            }
            return result;
        }
    }
}
