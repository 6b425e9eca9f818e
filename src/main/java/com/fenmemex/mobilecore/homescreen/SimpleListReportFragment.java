/*
 * Shows a listing report as a plain list with a selection edit mode, per-row highlight tags, a
 * sort menu item and an add-to-quick-links menu item. A long press starts edit mode at the pressed
 * row; while edit mode is on, taps toggle rows, and otherwise they get the base behaviour. The
 * menu saved in onPrepareOptionsMenu is reused by updateSortMenu, which refreshTitleIfNeeded also
 * calls, so the sort item appears once a menu exists and the report has a sort modifier. The
 * quick-links item depends on the "id" argument.
 */
package com.fenmemex.mobilecore.homescreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.linkfolders.AddToFolderDialog;
import com.fenmemex.mobilecore.linkfolders.LinkTypeKt;
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI;
import com.fenmemex.mobilecore.themes.SWCTheme;

import java.util.ArrayList;
import java.util.List;

public class SimpleListReportFragment extends BaseListingReportFragment{

	/**
	 * Set in onPrepareOptionsMenu; until then updateSortMenu does nothing, so a
	 * refreshTitleIfNeeded call before the menu exists cannot show the sort item.
	 */
	private Menu savedMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.simple_list_report,null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When list edit mode is already on as the activity is created, startEditMode is called
		// again for this activity.
		if(isListEditMode()) {
			getListEditMode().startEditMode((AppCompatActivity)getActivity());
		}
	}

	@Override
	protected AdapterView.OnItemLongClickListener getOnLogClickListener() {

		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The pressed row's icon is animated; returning true consumes the long press so no
				// item click follows it.
				getListEditMode().startEditMode((AppCompatActivity)getActivity(), position, findSubViewToAnimate(view));

				hideSoftKeyboard();

				return true;
			}
		};
	}
	
    @Override
    protected void onElementClick(BaseElement be, View view) {
    	if (isListEditMode()) {
			getListEditMode().toggleElement(be, findSubViewToAnimate(view));
		} else {
			super.onElementClick(be, view);
		}
    }

	@Override
	public ListEditMode createListEditMode() {
		return new CommonListFragment.StoreItemsListEditMode();
	}

	@Override
	protected CommonListAdapter createAdapter(ArrayList<BaseElement> elements, LayoutInflater inflater) {
		return new CommonListAdapter(elements, inflater) {

			@Override
			protected void setUpViewByElement(int position, View v, BaseElement be) {
				super.setUpViewByElement(position, v, be);
				// In edit mode the favorite flag marks a selected row, changing its icon and
				// background. The else branches clear background and foreground so a row view
				// given another element does not keep earlier styling.
				if(isListEditMode() && be.isFavorite()) {
					((ImageView)v.findViewById(android.R.id.icon))
							.setImageResource(R.drawable.request_selected);
					v.setBackgroundResource(R.color.nav_drawer_selected_item);
				} else {
					v.setBackgroundResource(R.color.transparent);
				}

				if(be instanceof ItemElement && ((ItemElement)be).getHighlights()!=null){
					List<Integer> highlights=((ItemElement)be).getHighlights();
					// The highlight list is drawn as a tag overlay scaled by screen density.
					v.setForeground(new TagDrawable(getResources().getDisplayMetrics().density,highlights));
				}else{
					v.setForeground(null);
				}
			}
		};
	}

    private static View findSubViewToAnimate(View viewFromListView) {
    	return viewFromListView != null ? viewFromListView.findViewById(android.R.id.icon) : null;
    }
    
    @Override
    public void refreshTitleIfNeeded() {
    	super.refreshTitleIfNeeded();
    	updateSortMenu();
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	// This item is only made visible here, never hidden, and needs both QuickLinksAPI's
    	// approval and an "id" argument.
    	if (new QuickLinksAPI().shouldShowAddToQuickLinks() &&
				(reportIdForQuickLinks() != null)) {
			MenuItem addQLItem = menu.findItem(R.id.add_to_quick_links);
			addQLItem.setVisible(true);
    	}
    }
    
    /**
     * Returns the "id" string that ReportElement puts in the arguments for positive report ids, or
     * null when there are no arguments or no such key.
     */
    public String reportIdForQuickLinks() {
    	Bundle bundle = getArguments();
    	if (bundle != null) {
    		return bundle.getString("id");
    	} else {
    		return null;
    	}
    }
    
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	savedMenu = menu;
    	updateSortMenu();

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.add_to_quick_links) {
			String id = reportIdForQuickLinks();
	    	if (id != null) {
				// The id is a decimal string, so "42" opens the dialog for report 42 with the
				// report link type.
				AddToFolderDialog.newInstance(title, Integer.parseInt(id), LinkTypeKt.report())
						.show(getFragmentManager(), "dialog");
				return true;
			}
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    protected void updateSortMenu() {
    	// Needs both a saved menu and a sort modifier; the sort item is only ever turned visible
    	// here, then the menu is tinted again.
    	if (savedMenu != null && enableSorting()) {
    		MenuItem sort = savedMenu.findItem(R.id.sort);
    		if (sort != null) {
		    	sort.setVisible(true);
		    	SWCTheme.tintMenu(savedMenu, getActivity());
    		}
    	}
    }
    
	public boolean enableSorting() {
    	return hasSortModifier();
	}
}
