/*
 * Sets up the offline screen's four tabs in the order submit, items, queue, preferences, under the
 * submit_offline title. Each page is created from its Type by OfflinePagerAdapter, inside the
 * child fragment manager.
 */
package com.fenmemex.mobilecore.offline;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.TabbedFragment;
import com.fenmemex.mobilecore.offline.sync.SyncPrefsActivity;

/**
 * fragment that contains the offline submit, items, queue and sync preferences tabs
 */
public class TabbedOfflineFragment extends TabbedFragment {

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		// Leaving a tab hides the soft keyboard, so a keyboard opened for one page does not stay
		// up over the next.
		hideSoftKeyboard(tab);
	}

	public enum Type {
		SUBMIT, ITEMS, QUEUE, PREFS
	}

	@Override
	protected int getTitleRes() {
		return R.string.submit_offline;
	}

	@Override
	protected SectionsPagerAdapter createPagerAdapter() {
		OfflinePagerAdapter pagerAdapter = new OfflinePagerAdapter(getChildFragmentManager());
		pagerAdapter.addItemByType(Type.SUBMIT, R.string.submit);
		pagerAdapter.addItemByType(Type.ITEMS, R.string.items);
		pagerAdapter.addItemByType(Type.QUEUE, R.string.queue);
		pagerAdapter.addItemByType(Type.PREFS, R.string.title_sync_prefs_tab);
		return pagerAdapter;
	}

	protected class OfflinePagerAdapter extends SectionsPagerAdapter<Type> {

		OfflinePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment createItemByType(Type type) {
			if (type == Type.SUBMIT) {
				return new OfflineSubmitFragment();
			} else if (type == Type.ITEMS) {
				return new OfflineItemsFragment();
			} else if (type == Type.QUEUE) {
				return new OfflineQueue();
			} else {
				// Every type other than SUBMIT, ITEMS and QUEUE, which here means only PREFS, gets
				// the sync preferences page.
				return new SyncPrefsActivity.DataSyncPreferenceFragment();
			}
		}

		@Override
		public long createIdType(Type type) {
			// Page ids come from the enum ordinal, so reordering the Type constants changes the id
			// of each page.
			return type.ordinal();
		}
	}

}
