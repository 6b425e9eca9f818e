/*
 * Builds the tabbed Submit screen: createPagerAdapter fills a pager adapter with Recent,
 * Favorites, an optional tab titled with the current app's name, and All, in that order. The inner
 * adapter turns each enum value into a fragment on demand and asks for its id from the enum plus
 * the current app. Leaving a tab hides the soft keyboard.
 */
package com.fenmemex.sbmmobile.submitmenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.fenmemex.mobilecore.TabbedFragment;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.TabbedAppFragment;

/**
 * Tabbed Submit fragment
 */
public class TabbedSubmitFragment extends TabbedAppFragment {
	@Override
	protected TabbedFragment.SectionsPagerAdapter createPagerAdapter() {
        SubmitSectionsAdapter sectionsPagerAdapter = new SubmitSectionsAdapter(getChildFragmentManager());

        sectionsPagerAdapter.addItemByType(SubmitFragment.Type.RECENT, R.string.submit_recent);
        sectionsPagerAdapter.addItemByType(SubmitFragment.Type.FAVORITE, R.string.submit_favorites);
        // The LOCAL tab is added only when a local context exists, so the pager has three or four
        // tabs.
        if (hasLocalContext()) {
            sectionsPagerAdapter.addItemByType(SubmitFragment.Type.LOCAL, currentApp.getName());
        }
        sectionsPagerAdapter.addItemByType(SubmitFragment.Type.ALL, R.string.submit_all);


		return sectionsPagerAdapter;
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		// hide keyboard when leaving a tab
		hideSoftKeyboard(tab);
	}

    @Override
    protected int getTitleRes() {
        return R.string.submit_into;
    }

    private class SubmitSectionsAdapter  extends TabbedFragment.SectionsPagerAdapter<SubmitFragment.Type> {
		SubmitSectionsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment createItemByType(SubmitFragment.Type enumItem) {
			SubmitFragment f;
			// Recent and Favorites get the plain list fragment; LOCAL and ALL get the expandable
			// variant.
			if (enumItem == SubmitFragment.Type.RECENT || enumItem == SubmitFragment.Type.FAVORITE) {
				f = new SubmitFragment();
			} else {
				f = new ExpandableSubmitFragment();
			}
			f.setType(enumItem);
			// currentApp is handed over only for LOCAL, and only while a local context exists.
			if (enumItem == SubmitFragment.Type.LOCAL && hasLocalContext()) {
				f.setLocalContext(currentApp);
			}
			return f;
		}

		@Override
		public long createIdType(SubmitFragment.Type enumItem) {
			// The id comes from the enum together with the current app rather than from the tab
			// position.
			return fragmentIdByEnumAndCurrentApp(enumItem);
		}
	}
}
