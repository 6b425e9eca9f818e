/*
 * Shows a list of state changes after any form items' views: each HistoryItem becomes one row
 * giving its state, owner and date, and its transition and who made it. The items are read only in
 * createView, so items added later appear only when the view is built again.
 */
package com.fenmemex.mobilecore.form.containers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;

import java.util.ArrayList;

public class HistoryContainer extends Container {

    ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

    public HistoryContainer() {
        super("HistoryContainer");
        setName("StateChangeHistory text");
    }

    public void add(HistoryItem item) {
        historyItems.add(item);
    }

    @Override
    public View createView(Context context) {
        linearLayout = (LinearLayout) super.createView(context);
        for (HistoryItem item : historyItems) {
            addAttachmentView(context, item);
        }

        return linearLayout;
    }

    private void addAttachmentView(Context context, HistoryItem history) {
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater(context).inflate(R.layout.history_item, this.linearLayout, false);
        TextView tv = (TextView) linearLayout.findViewById(R.id.state);
        tv.setText(history.getStateText());
        tv = (TextView) linearLayout.findViewById(R.id.transition);
        tv.setText(history.getTransitionText());

        this.linearLayout.addView(linearLayout);
    }

    public static class HistoryItem {
        public String state;
        public String owner;
        public String date;
        public String transition;
        public String changer;

        /**
         * Example: state "Open", owner "x" and date "d" give "Open\nx d" with the first four
         * characters bold; an empty or null state gets no bold span.
         */
        CharSequence getStateText() {
            String s1 = state + "\n" + owner + " " + date;
            if (state == null || state.length() == 0) {
                return s1;
            }
            Spannable sb = new SpannableString(s1);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, state.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        /**
         * Returns plain text with no styling.
         */
        String getTransitionText() {
            return transition + "\nby " + changer;
        }
    }
}
