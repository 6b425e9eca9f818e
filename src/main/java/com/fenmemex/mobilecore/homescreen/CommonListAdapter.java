/*
 * List adapter over BaseElement rows that can also be filtered by name. Each row is filled from a
 * catalog_item layout, with a chevron and badge for NavElement and an expandable description for
 * ItemElement, and infoPosition records the single expanded row. Filtering keeps the unfiltered
 * list in initialElements, matches names on the Filter's worker thread and publishes results
 * through reset, which swaps the displayed list and notifies the reset listener. Edit mode inserts
 * a temporary element at the top and removes it again when it ends.
 */
package com.fenmemex.mobilecore.homescreen;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;

import java.util.ArrayList;

public class CommonListAdapter extends BaseAdapter implements Filterable {
	protected LayoutInflater layoutInflater;
	protected boolean editMode = false;
	/**
	 * The displayed list; reset replaces the reference, and after filtering with an empty
	 * constraint it is the same list object as initialElements.
	 */
	protected ArrayList<BaseElement> elements;
	protected Filter filter;

	/**
	 * Only one row can be expanded at a time; -1 means none.
	 */
	protected boolean isExpanded(int position){
		return infoPosition == position;
	} 

	public CommonListAdapter(ArrayList<BaseElement> elems, LayoutInflater layoutInflater){
		super();
		this.elements = elems;	
		this.layoutInflater = layoutInflater;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public BaseElement getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
 
	/**
	 * Rows whose type is not 0 cannot be clicked; in this class every row has type 0, so every row
	 * is enabled.
	 */
	@Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 0;
    }
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Type 0 rows get the item layout and are filled in; other types get a separator layout
		// with no data, and convertView is reused within a type.
		if(getItemViewType(position) == 0) {
			if(v == null) {
				v = layoutInflater.inflate(R.layout.catalog_item, null);
			}
			setUpViewByElement(position, v,  getItem(position));
		} else {
			if(v == null) {
				v = layoutInflater.inflate(R.layout.separator, null);
			}
		}
		return v;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	protected void setUpViewByElement(int position, View inputView, BaseElement element) {
		TextView text = (TextView)inputView.findViewById(android.R.id.text1);
		text.setText(element.getNameAsCharSequence());
		ImageView icon = (ImageView)inputView.findViewById(android.R.id.icon);

		// In edit mode, row 0 holds the element added by startEditMode, and it is drawn without an
		// icon.
		if(editMode && position == 0) {
			icon.setVisibility(View.GONE);
		}else{
		    element.getIcon().loadTo(icon);
			icon.setVisibility(View.VISIBLE);
		}

		ImageView favorite = (ImageView)inputView.findViewById(R.id.favorite);
		setUpFavorites(element, favorite);

		final ImageView info = (ImageView)inputView.findViewById(R.id.info);
		// Hidden by default because recycled views keep their old visibility; only NavElement and
		// ItemElement rows show it again.
		info.setVisibility(View.GONE);

		if (element instanceof NavElement) {
			setUpInfoViewForNavElement(element, info);
            final NavElement navE = (NavElement)element;
			if (navE.hasBage()) {
				final ImageView imgView = (ImageView)inputView.findViewById(R.id.container_marker);
				imgView.setImageResource(navE.getBageImageRes());
				inputView.findViewById(R.id.container_marker).setVisibility(View.VISIBLE);
			} else {
				inputView.findViewById(R.id.container_marker).setVisibility(View.GONE);
            }
        } else {
			inputView.findViewById(R.id.container_marker).setVisibility(View.GONE);
		}

		TextView summary = (TextView)inputView.findViewById(R.id.summary);
		final TextView description = (TextView)inputView.findViewById(R.id.description);
		setUpDescription(position, element, favorite, info, summary, description);

		// For an ItemElement the info icon becomes an expand toggle, replacing any chevron set
		// above.
		if(element instanceof ItemElement) {
			description.setText(((ItemElement)element).getDescriptionAsCharSequence());
			if(isExpanded(position)) {
				description.setVisibility(View.VISIBLE);
				info.setImageResource(R.drawable.ic_expand_less);
            } else {
				description.setVisibility(View.GONE);
				info.setImageResource(R.drawable.ic_expand_more);
			}
			makeInfoClicable(position, info);
		}
	
	}

	protected int infoPosition = -1;

	protected void setUpInfoViewForNavElement(BaseElement element, ImageView imgView) {
		if(editMode) {
			imgView.setVisibility(View.GONE);
		} else {
			imgView.setVisibility(View.VISIBLE);
            imgView.setImageResource(R.drawable.ic_chevron_right);
            imgView.setClickable(false);
		}
	}


	protected void setUpFavorites(BaseElement element, ImageView favorite) {		
		favorite.setVisibility(View.GONE);
	}

	/**
	 * Hides the view for null or empty text; with isHTML the text is rendered as HTML instead of
	 * plain characters.
	 */
	protected void setTextAndShow(TextView summary, String text, boolean isHTML){
		if(text != null && !text.equals("")) {	
			if(isHTML) {
				summary.setText(Html.fromHtml(text));
            } else {
				summary.setText(text);
			}
			summary.setVisibility(View.VISIBLE);
        } else {
			summary.setVisibility(View.GONE);
		}
	}
	
	protected void makeInfoClicable(final int curPosition, ImageView info) {
		info.setVisibility(View.VISIBLE);
		info.setClickable(true);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the expanded row collapses it, and clicking another row moves the
				// expansion there; for example, with row 3 open, a click on row 5 sets
				// infoPosition to 5 and row 3 is redrawn collapsed.
				if(isExpanded(curPosition)) {
					infoPosition = -1; 
                } else {
					infoPosition = curPosition;
				}
				notifyDataSetChanged();
			}
		});
	}
	
	public synchronized void startEditMode(BaseElement element){
		editMode = true;
		elements.add(0, element);
		// Inserting at 0 shifts every position by one, so a kept index would point at the wrong
		// row.
		infoPosition = -1;
		notifyDataSetChanged();
	}

	public synchronized void endEditMode(BaseElement element){
		editMode = false;
		// remove uses equals, so the first element with the same name is removed.
		elements.remove(element);
		notifyDataSetChanged();
	}


    protected void setUpDescription(int position, BaseElement element, ImageView favorites, ImageView info, TextView summary, TextView description){
        summary.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
    }
    

	@Override
	public Filter getFilter() {
		// Created lazily; until getFilter has been called, updateAndFilter cannot filter.
		if(filter == null) {
			filter = new SimpleFilter();
		}
		return filter;
	}

	/** The unfiltered list */
	protected ArrayList<BaseElement> initialElements = null;

    public void updateAndFilter(ArrayList<BaseElement> elems, CharSequence cs) {
        // Sets the new unfiltered list and reapplies the constraint; if no filter exists, the
        // displayed list is left unchanged and only a redraw is requested.
        initialElements = elems;
        if(filter != null){
            filter.filter(cs);
        }
        notifyDataSetChanged();
    }

	public class SimpleFilter extends Filter {

		protected SimpleFilter() {	
			super();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on the Filter's worker thread; a null or empty constraint returns the
			// unfiltered list itself rather than a copy.
			FilterResults results = new FilterResults();

			// keep a copy of the unfiltered list
			synchronized (CommonListAdapter.this) {
				if(initialElements == null) {
					initialElements = new ArrayList<>(elements);
				}
			}

			if (constraint == null || constraint.length() == 0) {
				results.values = initialElements;
				results.count = initialElements.size();
			} else {
				ArrayList<BaseElement> filteredItems = getFilteredList(constraint);
				results.values = filteredItems;
				results.count = filteredItems.size();
			}
			return results;
		}

		/** Returns the unfiltered elements whose text contains the constraint, ignoring case. */
		protected ArrayList<BaseElement> getFilteredList(CharSequence constraint){
			ArrayList<BaseElement> filteredItems = new ArrayList<>();
			// Matching uses toString, which is the element name, so "rep" matches "Sales Report".
			String constant = constraint.toString().toLowerCase();
			ArrayList<BaseElement> snapshot;
			synchronized (CommonListAdapter.this) {
				snapshot = new ArrayList<>(initialElements);
			}
			for(BaseElement elem : snapshot){
				if(elem.toString().toLowerCase().contains(constant)){
					filteredItems.add(elem);
				}
			}
			return filteredItems;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, where the result list replaces the displayed list.
			notifyDataSetInvalidated();
			reset((ArrayList<BaseElement>)results.values);
		}
	}

	public synchronized void append(ArrayList<BaseElement> newElements) {
		elements.addAll(newElements);
		notifyDataSetChanged();

	}

	public void reset(ArrayList<BaseElement> newElements) {
		elements = newElements;
		notifyDataSetChanged();
		if(onResetDataListener != null) {
			onResetDataListener.onResetData();
		}
	}
	
	public ArrayList<BaseElement> getElements() {
		return elements;
	}
	
	public boolean isNotFiltered() {
		// && binds tighter than ||, so this is true when there is no unfiltered copy, when that
		// copy is empty, or when both lists have the same size; for example, 10 unfiltered and 4
		// shown gives false.
		return initialElements == null || initialElements.size() == 0 || elements != null && initialElements.size() == elements.size();
	}
	
	private OnResetDataListener onResetDataListener; 

	public void setOnResetDataListener(OnResetDataListener onResetDataListener) {
		this.onResetDataListener = onResetDataListener;
	}

	public interface OnResetDataListener {
		public void onResetData();
	}
}
