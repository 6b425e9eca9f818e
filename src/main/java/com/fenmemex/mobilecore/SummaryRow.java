/*
 * A navigation element that also forms a tree of summary rows. Each row keeps its child rows and
 * the views that draw it, and expanding or collapsing a row shows or hides the views of its
 * descendants with View.VISIBLE or View.GONE. performTransaction opens the row's link as a list
 * report fragment.
 */
package com.fenmemex.mobilecore;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.homescreen.NavElement;
import com.fenmemex.mobilecore.homescreen.SimpleListReportFragment;

import java.util.ArrayList;

/**
 * Holds some extra info for summary rows
 */
public class SummaryRow extends NavElement {
    int rollupLevel;
    ArrayList<String> labels;
    ArrayList<SummaryRow> subRows;
    ArrayList<View> views;
    /**
     * Starts true, so a new row counts as expanded.
     */
    boolean subRowsAreVisible;

    public SummaryRow(String display, int count) {
        super(display, count);
        subRows = new ArrayList<SummaryRow>();
        views = new ArrayList<>();
        subRowsAreVisible = true;
    }

    public void setRollupLevel(int l) {
        rollupLevel = l;
    }

    public int getRollupLevel() {
        return rollupLevel;
    }

    public void setLabels(ArrayList<String> l) {
        labels = l;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public void addChild(SummaryRow child) {
        subRows.add(child);
    }

    public void addView(View view) {
        views.add(view);
    }

    public void setViewVisibility(boolean visible) {
        for (View v : views)
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips this row's own flag, then pushes the new state to every direct child's views and,
     * through setChildrenVisible, further down the tree.
     */
    public void toggleChildrenVisibility() {
        subRowsAreVisible = !subRowsAreVisible;
        for (SummaryRow child : subRows) {
            child.setViewVisibility(subRowsAreVisible);
            child.setChildrenVisible(subRowsAreVisible);
        }
    }

    public void setChildrenVisible(boolean visible) {
        // Hiding always recurses, but showing only goes below rows whose own flag is expanded, so
        // a subtree that was collapsed stays collapsed. Example: A holds B, which holds C, and B
        // is collapsed. Collapsing and then expanding A shows B again, but B's flag is false, so C
        // stays hidden.
        if ((visible && subRowsAreVisible) || !visible) {
            for (SummaryRow child : subRows) {
                child.setViewVisibility(visible);
                child.setChildrenVisible(visible);
            }
        }
    }

    public boolean isExpanded() {
        return subRowsAreVisible;
    }

    public void performTransaction(FragmentManager fragmentManager) {
        if (link == null)
            return;

        // The link is rewritten so "reports/listframe", whether plain or URL-encoded, becomes
        // "reports/jsonlist". With no link, nothing happens.
        Bundle args = new Bundle();
        // Convert the listframe url into a jsonlist url
        args.putString("url", link.replace("reports/listframe", "reports/jsonlist").replace("reports%2Flistframe", "reports/jsonlist"));

        // Replace fragment
        Fragment f = new SimpleListReportFragment();
        f.setArguments(args);
        f.setRetainInstance(true);
        // The fragment goes onto the back stack, so Back returns to the summary.
        // commitAllowingStateLoss lets the commit go ahead even after the activity has saved its
        // state.
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_fragment, f)
                .addToBackStack(null).commitAllowingStateLoss();
    }
}
