/*
 * Adds a knowledge-base search label right after the TITLE item, but only when the form layout has
 * every required item. It later finds that label by its fixed key to hide it, or to show it with
 * an article title, a highlight and a click handler.
 */
package com.fenmemex.mobilecore.form;

import android.view.View;

import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.controls.LabelControl;

import java.util.ArrayList;

public class SearchKnowledgeWidgetHelper {
    private static final String KB_SEARCH_WIDGET_LABEL = "KB_search_widget_label";

    /**
     * Each of these item names must be found in the layout for the widget to be added; one missing
     * name blocks it.
     */
    public static String[] requiredItems = {"SUBMIT___CLOSE",
            "KNOWLEDGE_ARTICLE_ID",
            "KbArticleTitle",
            "RESOLUTION_SUMMARY",
    };

    static void addKBSearchWidget(ArrayList<FormItem> layout) {
        if (shouldAddKBSearchWidget(layout)) {
            LabelControl kbSearchWidgetLabel = new LabelControl(KB_SEARCH_WIDGET_LABEL, "label");
            kbSearchWidgetLabel.setShowOption(FormItem.ShowOption.SHOW_ALWAYS);

            // SHOW_ALWAYS is set before the label is inserted after the TITLE item.
            Container.addItemAfter(layout, kbSearchWidgetLabel, "TITLE");
        }
    }

    private static boolean shouldAddKBSearchWidget(ArrayList<FormItem> layout) {
        boolean flag = true;
        for (String str : requiredItems) {
            // The AND accumulates over every name, so the result is true only when all required
            // items are present. The loop does not stop early.
            flag &= Container.getFormItem(str, layout) != null;
        }

        return flag;
    }

    public static void hideKBWidget(TransitionFormFragment form) {
        // The item found under the label key is cast to LabelControl. Nothing happens when the
        // form has no such item.
        LabelControl label = (LabelControl) form.findFormItem(KB_SEARCH_WIDGET_LABEL);
        if (label != null) {
            label.setHide(true);
        }
    }

    public static void showKBWidget(TransitionFormFragment form, String kbArticleTitle, View.OnClickListener listener) {
        // Showing sets the title text, unhides the label, highlights its view and then attaches
        // the click listener to that view.
        LabelControl label = (LabelControl) form.findFormItem(KB_SEARCH_WIDGET_LABEL);
        if (label != null) {
            label.setValue(kbArticleTitle);
            label.setHide(false);
            View view = label.getView();
            form.highlightView(view);
            view.setOnClickListener(listener);
        }
    }
}
