/*
 * Keeps a report's committed sort columns plus a working copy: getSortColumns makes fresh clones,
 * clickItem edits them and apply commits them, while getUrlParams reads only the committed list.
 * clickItem ignores calls made before the first getSortColumns, and apply commits whatever copy
 * the latest getSortColumns returned.
 */
package com.fenmemex.mobilecore.homescreen;

import com.fenmemex.mobilecore.client.RequestParams;

import java.util.ArrayList;

public class SortModifier {
    private ArrayList<SortColumn> originalSortColumns;
    private ArrayList<SortColumn> modifiedSortColumns;

    public SortModifier(ArrayList<SortColumn> originalColumns) {
        originalSortColumns = originalColumns;
    }

    public void apply() {
        originalSortColumns = modifiedSortColumns;
    }
    
    public String getUrlParams() {
        RequestParams params = new RequestParams();
        int i = 1;
        for (SortColumn sortColumn : originalSortColumns) {
            if (sortColumn.shouldBeIncludedInURL()) {
                // Numbering counts only included columns, so editable applied columns A (id 3,
                // descending) and C (id 2, ascending), with a skipped B between them, give
                // SortColumn1=-3 and SortColumn2=2.
                params.setParameter("SortColumn" + i++, sortColumn.getParamValue());
            }
        }
        return params.format();
    }

    public void clickItem(int index) {
        if (modifiedSortColumns == null || index >= modifiedSortColumns.size()) {
            return;
        }
        SortColumn sc = modifiedSortColumns.get(index);
        sc.toggle();
        
        // A column still applied after the toggle moves in front of the first editable column, so
        // after apply it is SortColumn1. For example, clicking B in [X, A, B], where only X is not
        // editable, gives [X, B, A]. A column switched off stays where it is.
        if (sc.applied) {
            modifiedSortColumns.remove(sc);
            
            boolean found = false;
            for (int i = 0; i < modifiedSortColumns.size(); i++) {
                if (modifiedSortColumns.get(i).isEditable()) {
                    modifiedSortColumns.add(i, sc);
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                modifiedSortColumns.add(sc);
            }
        }        
    }

    public ArrayList<SortColumn> getSortColumns() {
        // Each call discards unapplied edits by cloning the committed list again.
        modifiedSortColumns = new ArrayList<SortColumn>(originalSortColumns.size());
        for (SortColumn element : originalSortColumns) {
            modifiedSortColumns.add((SortColumn) element.clone());
        }

        return modifiedSortColumns;
    }

    public boolean isEmpty() {
        return originalSortColumns == null || originalSortColumns.isEmpty();
    }

    public boolean isEditable() {
        if (originalSortColumns != null) {
            for (SortColumn sortColumn : originalSortColumns) {
                if (sortColumn.isEditable()) {
                    return true;
                }
            }
        }
        return false;
    }
}
