package com.fenmemex.mobilecore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenmemex.mobilecore.homescreen.CommonListFragment;
import com.fenmemex.mobilecore.kotlinextensions.ExtensionsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen with a toolbar, a row of tabs and a pager: subclasses give the title and the pager adapter,
 * whose pages are added with addItemByType in tab order.
 */
public abstract class TabbedFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    protected SectionsPagerAdapter mSectionsPagerAdapter;
    protected ViewPager mViewPager;
    protected TabLayout mTabLayout;

    protected abstract int getTitleRes();

    protected abstract SectionsPagerAdapter createPagerAdapter();

    /**
     * True for the screens opened from the drawer.
     */
    protected boolean showNavigationDrawer() {
        return true;
    }

    /**
     * When true, the pages are set up as soon as the activity is created.
     */
    protected boolean shouldSetupPagerAdapter() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tabbed_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = view.findViewById(R.id.pager);
        mTabLayout = view.findViewById(R.id.tabs);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getTitleRes());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExtensionsKt.setUpToolbar(this, showNavigationDrawer());
        if (shouldSetupPagerAdapter()) {
            setupPagerAdapter(false);
        }
    }

    /**
     * Puts the pages into the pager; force builds a new adapter even when one exists.
     */
    protected void setupPagerAdapter(boolean force) {
        if (mSectionsPagerAdapter == null || force) {
            mSectionsPagerAdapter = createPagerAdapter();
        }
        if (mViewPager == null) {
            return;
        }
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Added after the pager's own listener, so the page of a selected tab exists when this runs.
        mTabLayout.removeOnTabSelectedListener(this);
        mTabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Hides the soft keyboard of the page that belongs to the tab.
     */
    protected void hideSoftKeyboard(TabLayout.Tab tab) {
        Fragment page = mSectionsPagerAdapter != null ? mSectionsPagerAdapter.findFragment(tab.getPosition()) : null;
        if (page instanceof CommonListFragment) {
            ((CommonListFragment) page).hideSoftKeyboard();
        } else {
            ExtensionsKt.hideSoftKeyboard(page != null && page.getView() != null ? page : this);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Pages made from typed items: createItemByType makes a page's fragment, createIdType gives its
     * stable id (the child fragment manager keeps the fragments by that id).
     */
    public abstract class SectionsPagerAdapter<T> extends FragmentPagerAdapter {

        private final List<T> types = new ArrayList<>();
        private final List<CharSequence> titles = new ArrayList<>();
        private final Map<Integer, Fragment> fragments = new HashMap<>();
        private final FragmentManager fragmentManager;

        @SuppressWarnings("deprecation")
        public SectionsPagerAdapter(FragmentManager fm) {
            // Only the current page's menu is shown.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
            fragmentManager = fm;
        }

        public abstract Fragment createItemByType(T type);

        public abstract long createIdType(T type);

        public void addItemByType(T type, String title) {
            types.add(type);
            titles.add(title);
            notifyDataSetChanged();
        }

        public void addItemByType(T type, @StringRes int titleRes) {
            addItemByType(type, getString(titleRes));
        }

        @Override
        public Fragment getItem(int position) {
            return createItemByType(types.get(position));
        }

        @Override
        public long getItemId(int position) {
            return createIdType(types.get(position));
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * The fragment of the page at position, or null when it was never made.
         */
        public Fragment findFragment(int position) {
            Fragment fragment = fragments.get(position);
            if (fragment == null && mViewPager != null && position >= 0 && position < getCount()) {
                fragment = fragmentManager.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + getItemId(position));
            }
            return fragment;
        }
    }
}
