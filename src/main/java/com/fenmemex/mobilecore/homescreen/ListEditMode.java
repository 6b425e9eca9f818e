/*
 * Runs a multi-select edit mode for a list as the callback of an AppCompat action mode.
 * startEditMode locks the navigation drawer, opens the action mode and redraws the adapter.
 * toggleElement flips an element's favorite flag and keeps a running count, which is shown as the
 * action-mode title. Edit mode ends through a done menu item, the destruction of the action mode,
 * or cancel. Each of these unlocks the drawer, and the subclass hears through onEditModeEnded only
 * while the edit flag is still set.
 */
package com.fenmemex.mobilecore.homescreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;

public abstract class ListEditMode<Element extends BaseElement> implements ActionMode.Callback {
	private static final int ANIMATION_DURATION = 200;
	private boolean isEditMode = false;
	private ActionMode actionMode;
	/**
	 * The count changes by one on each toggle and is reset to zero by cancel and by onResetData.
	 * It is never recomputed from the adapter.
	 */
	private int countSelected = 0;
	/**
	 * When true, a toggle that brings the count to zero cancels edit mode.
	 */
	private boolean dismissIfNothingSelected = false;
	private final Interpolator
			accelerator = new AccelerateInterpolator(),
			decelerator = new DecelerateInterpolator();
	private NavDrawerGetter navDrawerGetter;

	public ListEditMode(NavDrawerGetter navDrawerGetter) {
		this.navDrawerGetter = navDrawerGetter;
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	void setDismissIfNothingSelected(boolean dismissIfNothingSelected) {
		this.dismissIfNothingSelected = dismissIfNothingSelected;
	}

	public void startEditMode(AppCompatActivity activity) {
		NavigationDrawer navDrawer = navDrawerGetter.getNavigationDrawer();
		if (navDrawer!=null) navDrawer.lockDrawer();

		setEditMode(true);
		actionMode = activity.startSupportActionMode(this);

		if (getAdapter()!=null) {
			getAdapter().notifyDataSetChanged();
			getAdapter().setOnResetDataListener(this::onResetData);
		}
	}

	public boolean startEditMode(AppCompatActivity activity, int position) {
		return startEditMode(activity, position, null);
	}

	public boolean startEditMode(AppCompatActivity activity, int position, View view) {
		// Returns false without toggling when edit mode is already on.
		if (isEditMode()) return false;

		startEditMode(activity);

		Element el = (Element) getAdapter().getItem(position);
		toggleElement(el, view);
		return true;
	}

	public boolean cancel() {
		boolean wasInViewMode = actionMode!=null;
		// The edit flag is cleared before finish runs. So the endEditMode call that finish causes
		// through onDestroyActionMode returns before onEditModeEnded, and a cancel reports item id
		// 0 only once.
		endEditMode(0);
		if (wasInViewMode) {
			actionMode.finish();
		}
		countSelected = 0;
		return wasInViewMode;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(getMenuRes(), menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		setSelectedTitle(mode);
		// Returning false tells the action mode that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		// Only ids in getDoneId() end edit mode and are passed on to onEditModeEnded. Any other
		// item returns false.
		for (int doneId : getDoneId()) {
			if (id==doneId) {
				endEditMode(id);
				mode.finish();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		endEditMode(0);
	}

	private void endEditMode(int itemId) {
		NavigationDrawer navDrawer = navDrawerGetter.getNavigationDrawer();
		if (navDrawer!=null) navDrawer.unlockDrawer();

		if (!isEditMode()) return;
		setEditMode(false);
		onEditModeEnded(itemId);
	}

	/**
	 * true gives the selected elements and false the rest, in adapter order. With no adapter the
	 * list is empty.
	 */
	public ArrayList<Element> getElements(boolean selected) {
		ArrayList<Element> flaged = new ArrayList<>();
		@SuppressWarnings("unchecked")
		ArrayList<Element> elements = getAdapter()!=null?(ArrayList<Element>)(ArrayList<?>)getAdapter().getElements():new ArrayList<>();
		for (Element el : elements) {
			if (isChecked(el)==selected) {
				flaged.add(el);
			}
		}
		return flaged;
	}

	public void toggleElement(Element element) {
		toggleElement(element, null);
	}

	public void toggleElement(Element element, View view) {
		element.star();
		if(view!=null)
			animateRotation(view);
		else
			getAdapter().notifyDataSetChanged();
		// Counts after the flip. For example, with 2 selected, unchecking one gives -1, so the
		// count is 1 and the title reads "1".
		int d = element.isFavorite()?1:-1;
		countSelected += d;
		setSelectedTitle(actionMode);

		if (dismissIfNothingSelected) {
			if (countSelected == 0) cancel();
		}
	}

	public boolean isChecked(Element element) {
		return element.isFavorite();
	}

	void setSelectedTitle(ActionMode mode) {
		String title = "" + countSelected;
		mode.setTitle(title);
	}

	void animateRotation(View view) {
		// AnimatorSet.setDuration gives each child 200 ms, so the whole flip takes 400 ms. The
		// view turns edge-on to -90 degrees, the adapter redraws while the view is invisible, and
		// the view then turns in from 90 to 0.
		ObjectAnimator rotateAway = ObjectAnimator.ofFloat(view, "rotationY", 0f, -90f);
		rotateAway.setInterpolator(accelerator);
		rotateAway.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				getAdapter().notifyDataSetChanged();
			}
		});

		ObjectAnimator rotateBack = ObjectAnimator.ofFloat(view, "rotationY", 90f, 0f);
		rotateBack.setInterpolator(decelerator);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(ANIMATION_DURATION);
		animatorSet.playSequentially(rotateAway, rotateBack);
		animatorSet.start();
	}

	public void onResetData() {
		if (isEditMode()) {
			countSelected = 0;
			setSelectedTitle(actionMode);
		}
	}

	protected abstract int[] getDoneId();

	protected abstract int getMenuRes();

	public abstract CommonListAdapter getAdapter();

	public abstract void onEditModeEnded(int itemId);

	@FunctionalInterface
	public interface NavDrawerGetter {
		NavigationDrawer getNavigationDrawer();
	}
}
