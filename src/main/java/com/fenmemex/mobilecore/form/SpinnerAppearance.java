/*
 * Wraps a Spinner to control how its closed view and drop-down rows look. It applies configurable
 * text and background colours and a blank placeholder row when there is no data. It can also run
 * action series when the spinner gains or loses focus. Callers install the item list through
 * setAdapter, and the colour setters then refresh that adapter.
 */
package com.fenmemex.mobilecore.form;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

import java.util.ArrayList;
import java.util.List;

public class SpinnerAppearance<T> implements View.OnFocusChangeListener {
    /**
     * Initial value before a colour is assigned. Whether a colour was set is tracked by
     * fgColorSet and bgColorSet, so any colour, including opaque white, can be set.
     */
    private static final int COLOR_NOT_SET = -1;
    private Spinner spinner;
    private SelectionAdapter adapter;
    private int fgColor = COLOR_NOT_SET;
    private int bgColor = COLOR_NOT_SET;
    private boolean fgColorSet;
    private boolean bgColorSet;
    /**
     * Background for drop-down rows when no background colour has been set.
     */
    private int dropDownBgColor;
    /**
     * One shared blank view shown as the closed spinner when the adapter has no items.
     */
    private TextView emptyText;
    private ActionSeries onFocus = new ActionSeries();
    private ActionSeries onLoseFocus = new ActionSeries();

    public SpinnerAppearance(Spinner spinner) {
        this.spinner = spinner;
        spinner.setFocusable(true);
        Context context = spinner.getContext();
        setEmptyView(context);
        // The text colour is marked as set from the start, so both views always apply a text
        // colour. The background stays unset until setBackColor is called.
        fgColor = ContextCompat.getColor(context, R.color.values_text);
        fgColorSet = true;
        dropDownBgColor = ContextCompat.getColor(context, R.color.background_white);
        // Tints the spinner's own background drawable, separate from the item views.
        spinner.getBackground().setTint(ContextCompat.getColor(context, R.color.selector_search));
    }

    public void setAdapter(Context context, List<T> list) {
        adapter = new SelectionAdapter(context, list);
        spinner.setAdapter(adapter);
    }

    public void setAdapter(Context context, T[] values) {
        adapter = new SelectionAdapter(context, values);
        spinner.setAdapter(adapter);
    }

    public void setEmptyAdapter(Context context) {
        // An empty list still gives the spinner one row, because getCount reports 1, and that row
        // shows the blank view.
        List<T> emptyList = new ArrayList<>(0);
        setAdapter(context, emptyList);
    }

    private void setEmptyView(Context context) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        emptyText = (TextView) vi.inflate(R.layout.spinner_selected_item, null);
        // The blank view gets the same underline tint that item views use when no background
        // colour is set.
        emptyText.getBackground().setColorFilter(context.getResources().getColor(R.color.selector_underline), PorterDuff.Mode.SRC_IN);
        emptyText.setText("");
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        emptyText.setLayoutParams(layoutParams);
    }

    public boolean isNotEmpty() {
        // False both before any adapter is installed and when the adapter holds no items.
        return adapter != null && !adapter.hasNoData();
    }

    /**
     * Call only after an adapter is installed; the adapter is refreshed here so visible rows are
     * redrawn with the new colour.
     */
    public void setForeColor(int color) {
        fgColor = color;
        fgColorSet = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Call only after an adapter is installed. The blank view is recoloured directly, because it
     * is not recreated on refresh.
     */
    public void setBackColor(int color) {
        bgColor = color;
        bgColorSet = true;
        adapter.notifyDataSetChanged();
        emptyText.setBackgroundColor(bgColor);
    }

    public ActionSeries getOnFocus() {
        // The focus listener is registered lazily, the first time either series is requested while
        // uninitialised. Both series share this single listener.
        if (onFocus.isNotInitialised()) {
            spinner.setOnFocusChangeListener(this);
        }
        return onFocus;
    }

    public ActionSeries getOnLoseFocus() {
        if (onLoseFocus.isNotInitialised()) {
            spinner.setOnFocusChangeListener(this);
        }
        return onLoseFocus;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The same listener handles both directions, so one registration serves both focus series.
        if (hasFocus) {
            onFocus.perform();
        } else {
            onLoseFocus.perform();
        }
    }

    public class SelectionAdapter extends ArrayAdapter<T> {

        public SelectionAdapter(Context context, T[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        public SelectionAdapter(Context context, List<T> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The emptyText instance is returned for the closed view; the drop-down gets its own view.
            if (hasNoData()) return emptyText;
            View v;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.spinner_selected_item, parent, false);
            } else {
                v = convertView;
            }
            TextView textView = (TextView) v;
            textView.setText(getItem(position).toString());

            if (bgColorSet) {
                v.setBackgroundColor(bgColor);
            } else {
                v.getBackground().setColorFilter(parent.getContext().getResources().getColor(R.color.selector_underline), PorterDuff.Mode.SRC_IN);
            }
            if (fgColorSet) {
                textView.setTextColor(fgColor);
            }
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // With no data, a fresh blank row is inflated for the drop-down, separate from the
            // shared emptyText view.
            if (hasNoData()) {
                TextView blank = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_selected_item, parent, false);
                blank.setText("");
                return blank;
            }
            View dropDownView = super.getDropDownView(position, convertView, parent);
            // Without a set background colour, the drop-down uses the stored default rather than
            // the closed view's underline tint.
            if (!bgColorSet) {
                dropDownView.setBackgroundColor(dropDownBgColor);
            } else {
                dropDownView.setBackgroundColor(bgColor);
            }
            if (fgColorSet) {
                ((TextView) dropDownView).setTextColor(fgColor);
            }
            return dropDownView;
        }

        @Override
        public int getCount() {
            int res = super.getCount();
            // Reports at least one item so an empty spinner still has a row to show; hasNoData
            // uses the real count.
            return res == 0 ? 1 : res;
        }

        public boolean hasNoData() {
            return (super.getCount() == 0);
        }
    }

}
