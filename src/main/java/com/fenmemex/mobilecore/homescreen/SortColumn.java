/*
 * One report column that can be sorted, cycling through not applied, ascending and descending,
 * with its direction carried as the sign of the id in URL parameters. SortModifier clones these to
 * edit a working copy, and only columns that are both editable and applied go into the URL.
 */
package com.fenmemex.mobilecore.homescreen;

import android.util.Log;

import com.fenmemex.mobilecore.R;

public class SortColumn implements Cloneable {
    private int id=0;
    private String dbname;
    private String text;
    boolean ascending = true;
    boolean applied = false;
    boolean editable = false;

    public SortColumn(int id, String dbname, String text) {
        this.id = id;
        this.dbname = dbname;
        this.text = text;
    }

    // returns true if given values match this sort column
    public boolean isSame(int id, String dbname, String text) {
        return this.id == id && this.dbname.equals(dbname) && this.text.equals(text);
    }

    public void setAscending(boolean aAscending) {
        ascending = aAscending;
        applied = true;
    }

    public String getDbname() {
        return dbname;
    }

    /**
     * Cycle: not applied gives ascending; ascending gives descending; descending gives not
     * applied, with ascending reset to true.
     */
    public void toggle() {

        if (applied) {
            if (ascending == false) {
                applied = false;
            }
            ascending = !ascending;
        } else {
            applied = true;
            ascending = true;
        }

    }

    public void setEditable(boolean isEditable) {
        editable = isEditable;
    }

    public boolean isEditable() {
        return editable;
    }
    
    public boolean shouldBeIncludedInURL() {
        return isEditable() && applied;
    }
    
    /**
     * Example: id 5 gives 5 ascending and -5 descending; id 0 gives 0 either way.
     */
    public int getParamValue() {
        return ascending ? id : -id;
    }

    public String getText() {
        return text;
    }

    @Override
    public Object clone() {
        try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
	        Log.d("SortColumn", "clone", e);
		}
		return null;
    }

    /**
     * Unapplied columns show the neutral compare icon whatever their direction.
     */
    public int getIcon() {
        int result = R.drawable.ic_compare_arrows_black_24dp;
        if (applied) {
            result = ascending ? R.drawable.ic_arrow_upward_black_24dp
                    : R.drawable.ic_arrow_downward_black_24dp;
        }
        return result;
    }
}
