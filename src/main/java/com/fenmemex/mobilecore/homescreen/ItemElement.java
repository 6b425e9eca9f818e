/*
 * List element for one record, identified by project, table and record ids, that opens the
 * record's form either in a browser custom tab or as an in-app StateFormFragment depending on the
 * native-forms preference. The same ids feed the form URLs and the fragment arguments. Its icon is
 * chosen from the active flag, its description can be rendered as HTML, and equality compares ids
 * only.
 */
package com.fenmemex.mobilecore.homescreen;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenmemex.mobilecore.PrefsFragment;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.ChromeTabsUtil;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.form.StateFormFragment;

import java.util.List;

public class ItemElement extends BaseElement {

    /**
     * Used in the form URLs and fragment arguments; they stay 0 until the setters are called.
     */
    protected int projectId, tableId, recordId;

    protected String description;
    /**
     * Defaults to true, so a new element gets the "new" icon.
     */
    protected boolean isActive = true;
    private boolean isHtmlDescription = false;
    private List<Integer> highlights = null;

    public ItemElement(String name, int id) {
        super(name, id);
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public List<Integer> getHighlights() {
        return highlights;
    }

    public void setHighlights(List<Integer> highlights) {
        this.highlights = highlights;
    }

    @Override
    public void performTransaction(FragmentManager fm) {
        boolean useNativeForms = PrefsFragment.useNativeForms(RunningApp.getContext());

        // The web form opens through the activity of the first fragment, so the manager must hold
        // at least one fragment or get(0) throws.
        if (!useNativeForms) {
            Fragment mainFragment = fm.getFragments().get(0);
            Activity mainActivity = mainFragment.getActivity();
            ChromeTabsUtil.launchUrl(mainActivity, UrlConstructor.getWebStateFormUrl(tableId, recordId));
        } else {
            Fragment fragment = prepareFragment();

            FragmentTransaction transaction = fm.beginTransaction();
            // Replaces the content area, tags the fragment "form" and adds it to the back stack so
            // Back returns to the list; commitAllowingStateLoss lets this run even after state has
            // been saved.
            transaction.replace(R.id.content_fragment, fragment, "form");
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    public Fragment prepareFragment() {
        String url = UrlConstructor.getStateFormUrl(tableId, recordId);

        // The arguments StateFormFragment receives: element id, title, the three ids and the form
        // URL.
        final Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", getName());
        args.putInt("projectId", projectId);
        args.putInt("tableId", tableId);
        args.putInt("recordId", recordId);
        args.putString("url", url);

        Fragment fragment = new StateFormFragment();
        fragment.setArguments(args);
        // Retaining the instance keeps the form fragment across configuration changes.
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    protected LoadableIcon initIcon() {
        return getNewIcon();
    }

    protected LoadableIcon getNewIcon() {
        // Active elements get the "new" icon, inactive ones the "delete" icon.
        int icon = isActive() ? R.drawable.request_new66x66 : R.drawable.request_delete66x66;
        return new LoadableVectorIcon(icon);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ItemElement && id == ((ItemElement) o).getId());
    }

    public void setHtmlDescription(boolean htmlDescription) {
        isHtmlDescription = htmlDescription;
    }

    public CharSequence getDescriptionAsCharSequence() {
        // HTML parsing runs only for flagged, non-empty text; otherwise the raw description,
        // possibly null, is returned.
        if (isHtmlDescription && description != null && description.length() > 0) {
            return Html.fromHtml(description);
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String generateExternalURL() {
        return generateExternalURL(recordId, tableId);
    }

    public static String generateExternalURL(int recordId, int tableId) {
        NetInteract serverController = NetInteract.getInstance();

        // Joins the mobile schema, host without scheme and tracker path with a query; recordId 5
        // and tableId 12 give "...?IssuePage&RecordId=5&template=viewwrapper&TableId=12".
        return RunningApp.getNavigationHelper().getMobileSchema()
                + serverController.getHostWithoutScheme()
                + serverController.getTmtrackPath() + "?IssuePage&RecordId=" + recordId + "&template=viewwrapper&TableId=" + tableId;
    }
}
