/*
 * Shows submit destinations as a two-level expandable list, with top-level elements as groups and
 * their children as rows beneath them. The view is an ExpandableListView, which needs its own
 * adapter setter. setListAdapter sends expandable adapters there and keeps them in a field, and
 * onResume reattaches the kept one when the view has none. Each SubmitNavElement records whether
 * it is expanded, updated by the group expand and collapse callbacks, so setting the same adapter
 * again can replay that state. Search goes to the server through the adapter's web filter, with a
 * URL scoped by the fragment's Type.
 */
package com.fenmemex.sbmmobile.submitmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenmemex.mobilecore.homescreen.BaseElement;
import com.fenmemex.mobilecore.homescreen.CommonListAdapter;
import com.fenmemex.mobilecore.homescreen.SearchableCommonListAdapter;
import com.fenmemex.mobilecore.homescreen.SubmitNavElement;
import com.fenmemex.sbmmobile.R;
import com.fenmemex.sbmmobile.client.JsonNavigationParser;

import java.util.ArrayList;

public class ExpandableSubmitFragment extends SubmitFragment {

    /**
     * Keeps the expandable adapter outside the view so it survives view recreation. It stays null
     * until an adapter is set.
     */
    private ListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold an ExpandableListView, because setListAdapter casts the list view
        // to it.
        return inflater.inflate(R.layout.exp_list_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ListView listView = this.getListView();
        // Only a view with no adapter, such as one recreated while this fragment was kept, gets
        // the stored adapter back.
        if (listView != null && listView.getAdapter() == null) {
            if (adapter != null) {
                setListAdapter(adapter);
            }
        }
    }

    @Override
    protected CommonListAdapter createAdapter(ArrayList<BaseElement> elements, LayoutInflater inflater) {
        return new ExpandableSubmitAdapter(elements, inflater);
    }


    @Override
    public void setListAdapter(ListAdapter adapter) {
        if (adapter instanceof ExpandableListAdapter) {
            ListAdapter oldAdapter = this.adapter;
            // The same instance means a reattachment of existing data, so its expanded state is
            // replayed instead of reset.
            boolean restoreState = oldAdapter == adapter;
            this.adapter = adapter;
            ListView listView = this.getListView();
            if (listView != null) {
                ExpandableListView expandableListView = (ExpandableListView) listView;

                expandableListView.setAdapter((ExpandableListAdapter) adapter);
                // The built-in indicator is removed because getGroupView draws its own expand
                // icon.
                expandableListView.setGroupIndicator(null);
                // The adapter itself handles child clicks, forwarding them to onElementClick.
                expandableListView.setOnChildClickListener((ExpandableListView.OnChildClickListener) adapter);
                if (adapter.getCount() > 0) {
                    // Groups are touched only when the adapter has items; expanding group 0 of an
                    // empty list is avoided.
                    if (restoreState) {
                        // restores expanded/collapsed state when the same adapter is set again
                        ExpandableSubmitAdapter expAdapter = (ExpandableSubmitAdapter) adapter;
                        for (int i = 0; i < expAdapter.getGroupCount(); ++i) {
                            if (expAdapter.getGroup(i).isExpanded()) {
                                expandableListView.expandGroup(i);
                            } else {
                                expandableListView.collapseGroup(i);
                            }
                        }
                    } else {
                        // A new adapter starts with only the first group open.
                        expandableListView.expandGroup(0);
                    }
                }
            }
        } else {
            // Other adapters go to the base list fragment, and the stored field is left as it was.
            super.setListAdapter(adapter);
        }
    }


    @Override
    public ListAdapter getListAdapter() {
        // Prefers the stored adapter, since expandable adapters are never passed to the base
        // class.
        return this.adapter != null ? this.adapter : super.getListAdapter();
    }

    @Override
    public ArrayList<BaseElement> parseAnswer(String answer) {
        return JsonNavigationParser.parseSubmitExpandableList(answer);
    }


    @Override
    protected void filter(CommonListAdapter adapter, String filterText) {
        // The refresh spinner is turned on before the server search. The same layout is handed to
        // the web filter along with the query.
        swipeRefreshLayout.setRefreshing(true);
        ((SearchableCommonListAdapter) adapter).getWebFilter(swipeRefreshLayout).filter(filterText);
    }

    /**
     * Each base item is one group. Children come from that element's own child list, so positions
     * in the base adapter are group positions.
     */
    private class ExpandableSubmitAdapter extends SubmitListAdapter implements ExpandableListAdapter, ExpandableListView.OnChildClickListener {

        public ExpandableSubmitAdapter(ArrayList<BaseElement> elements, LayoutInflater layoutInflater) {
            super(elements, layoutInflater);
        }

        @Override
        public int getGroupCount() {
            return this.getCount();
        }

        /**
         * @return the number of children of the group, 0 if it has none
         */
        @Override
        public int getChildrenCount(int flatPosition) {
            ArrayList<BaseElement> children = this.getGroup(flatPosition).getChildren();
            // A null child list counts as no children.
            return children == null ? 0 : children.size();
        }

        @Override
        public SubmitNavElement getGroup(int flatPosition) {
            return (SubmitNavElement) this.getItem(flatPosition);
        }

        @Override
        public SubmitNavElement getChild(int flatPosition, int index) {
            // Expects a non-null child list and an index below getChildrenCount.
            return (SubmitNavElement) this.getGroup(flatPosition).getChildren().get(index);
        }

        @Override
        public long getGroupId(int flatPosition) {
            return this.getGroup(flatPosition).getId();
        }

        @Override
        public long getChildId(int flatPosition, int index) {
            return this.getChild(flatPosition, index).getId();
        }

        @Override
        public View getGroupView(int flatPosition, boolean isExpanded, View givenView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one; otherwise it inflates the shared
            // catalog row.
            View view = givenView != null ? givenView : this.layoutInflater.inflate(R.layout.catalog_item, null);
            SubmitNavElement element = this.getGroup(flatPosition);
            this.setUpViewByElement(flatPosition, view, element);

            ImageView infoView = (ImageView) view.findViewById(R.id.info);
            infoView.setVisibility(View.VISIBLE);
            // Not clickable, so a tap on the icon falls through to the row and toggles the group.
            infoView.setClickable(false);

            // The icon follows the element's stored flag rather than the isExpanded argument. The
            // two agree because the expand and collapse callbacks update the flag.
            if (element.isExpanded()) {
                infoView.setImageResource(R.drawable.ic_expand_less);
            } else {
                infoView.setImageResource(R.drawable.ic_expand_more);
            }

            view.setBackgroundColor(ExpandableSubmitFragment.this.getResources().getColor(R.color.tab_bg));

            // Padding values are raw pixels, not density-scaled units.
            view.setPadding(10, 8, 10, 8);
            return view;
        }

        @Override
        public View getChildView(int flatPosition, int index, boolean isLastChild, View childView, ViewGroup parent) {
            View view = childView != null ? childView : this.layoutInflater.inflate(R.layout.catalog_item, null);
            // Every child row is set up with position 0, whatever its real group or index.
            this.setUpViewByElement(0, view, this.getChild(flatPosition, index));
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onGroupExpanded(int flatPosition) {
            this.getGroup(flatPosition).setExpanded(true);
            // Redraws the rows so the group icon shows the new state.
            this.notifyDataSetChanged();
        }

        @Override
        public void onGroupCollapsed(int flatPosition) {
            this.getGroup(flatPosition).setExpanded(false);
            this.notifyDataSetChanged();
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            // Every combined id, for both children and groups, is 0.
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int
                childPosition, long id) {
            SubmitNavElement element = this.getChild(groupPosition, childPosition);
            ExpandableSubmitFragment.this.onElementClick(element);
            // Returning true marks the child click as handled.
            return true;
        }

        @Override
        public ArrayList<BaseElement> parseSearchResults(String answer) {
            return ExpandableSubmitFragment.this.parseAnswer(answer);
        }

        @Override
        public String getSearchUrl(String text) {
            // ALL searches the whole tree with group id and type 0, for example
            // searchString=abc&filter=ALL&appGroupId=0&appGroupType=0. Any other type limits the
            // search to the local context's app group.
            if (ExpandableSubmitFragment.this.getType() == SubmitFragment.Type.ALL) {
                return
                        "/commonsvc/workcenter/projecttree/submitDestination/search?searchString=" +
                                text + "&filter=ALL&appGroupId=0&appGroupType=0";
            } else {
                return "/commonsvc/workcenter/projecttree/submitDestination/search?searchString=" +
                        text + "&filter=CURRENT_CONTEXT&appGroupId=" +
                        ExpandableSubmitFragment.this.localContext.getAppGroupId() + "&appGroupType=" +
                        ExpandableSubmitFragment.this.localContext.getAppGroupType();
            }
        }


    }
}
