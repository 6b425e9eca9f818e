/*
 * Models a report or chart entry on the home screen and picks its icon from the Template query
 * parameter of its link. Links that UrlParser flags as unsupported count as not recommended and,
 * when opened, first show a confirmation dialog; the parent's open path runs only after OK, and
 * the dialog route returns no fragment. Supported links go straight to the parent's open path.
 */
package com.fenmemex.mobilecore.homescreen;

import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.UrlParser;

// Reports and charts
public class WidgetElement extends NavElement {

    /**
     * Defaults to true, so every new widget starts checked.
     */
    boolean isChecked = true;

    public WidgetElement(String _name, int _id) {
        super(_name, _id);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public LoadableIcon initIcon() {
        // The chart icon is kept only when the link is null; every non-null link reassigns it in
        // one of the branches below.
        int templateIcon = R.drawable.chart;
        if (link != null) {
            String template = UrlParser.getParam(link, "Template");
            if ("reports/richgraphical".equals(template) || "reports/rptexec".equals(template)) {
                templateIcon = R.drawable.chart_2_tint;
            } else if ("reports/summary".equals(template)) {
                templateIcon = R.drawable.rep_5_tint;
            } else if ("reports/calendar".equals(template)) {
                templateIcon = R.drawable.calendar_tint;
            } else if ("reports/list".equals(template) || "reports/editablegrid.htm".equals(template) || "reports/gridlist.htm".equals(template)) {
                templateIcon = R.drawable.listing_tint;
            } else if ("swc/report/activityWidget.html".equals(template)) {
                templateIcon = R.drawable.listing_tint;
            } else {
                // A link whose Template parameter comes back null gets the plain link icon, while
                // an unrecognised template gets the unknown-report icon and is logged.
                if (template == null) {
                    templateIcon = R.drawable.link_icon_tint;
                } else {
                    templateIcon = R.drawable.ic_rep_unknown_tint;
                    Log.d("WidgetElement", "unknown template " + template);
                }
            }
        }
        return new LoadableVectorIcon(templateIcon);
    }

    @Override
    public boolean hasBage() {
       // Widgets never show a badge, unlike the parent's default.
       return false;
    }

    public boolean isRecommended() {
        return !unsupportedLink();
    }

    private boolean unsupportedLink() {
        // A null link counts as supported, so such widgets are still recommended.
        return (link != null) && (UrlParser.isUnSupportedTemplate(link));
    }

    @Override
    public Fragment prepareFragmentOrOpenLink(final FragmentManager fragmentManager) {
        if (unsupportedLink()) {
            FragmentActivity activity = getFragmentActivity(fragmentManager);
            // No dialog appears when no fragment fills the content area, since there is then no
            // activity to host it; null is returned either way.
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setMessage(getName() + activity.getString(R.string.cont_be_opened))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On OK the parent's open logic runs and the fragment it returns
                                // is not used here; Cancel only closes the dialog.
                                WidgetElement.super.prepareFragmentOrOpenLink(fragmentManager);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            return null;
        } else {
            return super.prepareFragmentOrOpenLink(fragmentManager);
        }
    }

    private FragmentActivity getFragmentActivity(FragmentManager fragmentManager) {
        // Reaches the activity through whichever fragment currently fills R.id.content_fragment.
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_fragment);
        if (fragment != null) {
            return fragment.getActivity();
        }
        return null;
    }
}
