/*
 * Represents a home-screen entry that opens a submit form, either as the native transition form or
 * through the inherited parent path. performTransaction picks the route: with native forms off it
 * always defers to the parent, and otherwise, when submission is allowed, it opens the native form
 * if a table id and a project name from the link are both present, or if the entry is offline. The
 * offline flag and offlineTransition are used across the flow: they go into fragment arguments,
 * supply the form url, pick the badge and the quick-link id, and back remove(). store saves the
 * linked form for offline use when the server supports it.
 */
package com.fenmemex.mobilecore.homescreen;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.PrefsFragment;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.StringUtil;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.FormSaver;
import com.fenmemex.mobilecore.form.TransitionFormFragment;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineTransition;

import java.util.ArrayList;

public class SubmitNavElement extends NavElement {
    private boolean isDrillDown = false;
    private String type;
    private ArrayList<BaseElement> children = null;
    private String imageUrl;
    private boolean isExpanded =false;
    /**
     * Defaults to true; it both shows the badge and gates performTransaction, which does nothing
     * at all when it is false and native forms are on.
     */
    private boolean canSubmit = true;
    /**
     * Stays null until setTableUUID is called; while null, performTransaction takes the parent
     * path unless the entry is offline.
     */
    private String tableUUID = null;
    private boolean offline;
    private String originalJson;
    /**
     * Its url gives the form url for offline entries and may end in a #quickLinkId= suffix that
     * drives the badge and the quick-link argument.
     */
    private OfflineTransition offlineTransition;


    public SubmitNavElement(String _name, int _id) {
        super(_name, _id);
    }


    @Override
    public LoadableIcon initIcon() {
        // A null or empty image url falls back to the bundled vector icon.
        if (!TextUtils.isEmpty(imageUrl)) {
            return new LoadableIcon(imageUrl);
        } else {
            return new LoadableVectorIcon(R.drawable.folder_submit_tint);
        }
    }

    @Override
    public boolean hasBage() {
        return canSubmit;
    }

    @Override
    public int getBageImageRes() {
        // External links and offline quick links keep the parent's badge; every other entry shows
        // the add badge.
        if(isExternalURL() || isOfflineQuickLink()){
            return super.getBageImageRes();
        }
        return R.drawable.ic_add_circle_outline_bage;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isDrillDown() {
        return isDrillDown;
    }

    public void setIsDrillDown(boolean isDrillDown){
        this.isDrillDown = isDrillDown;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTableUUID(String tableUUID) { this.tableUUID = tableUUID; }

    public ArrayList<BaseElement> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<BaseElement> children) {
        this.children = children;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
    }
    public boolean isCanSubmit(){
        return canSubmit;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }

    @Override
    public void performTransaction(FragmentManager fragmentManager) {
        // When native forms are switched off in preferences, every entry takes the parent's path,
        // whatever canSubmit says.
        if (!PrefsFragment.useNativeForms(RunningApp.getContext())) {
            super.performTransaction(fragmentManager);
            return;
        }

        if (canSubmit) {
            String projectName = getProjectName();
            // Offline entries open the native form even without a table id or project name, so
            // projectName may be null in the bundle.
            if ((tableUUID != null && projectName != null) || offline) {
                performTransaction(fragmentManager, projectName);
            } else {
              super.performTransaction(fragmentManager);
            }
        }
    }

    @Override
    public Fragment prepareFragmentOrOpenLink(FragmentManager fragmentManager) {
        // Adds the offline flag to the arguments the parent prepared, so the opened fragment can
        // tell offline entries apart; a null fragment is returned as is.
        Fragment fragment = super.prepareFragmentOrOpenLink(fragmentManager);
        if(fragment != null){
            Bundle arguments = fragment.getArguments();
            arguments.putBoolean("offline", offline);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    protected String getProjectName() {
        // Takes the URL-encoded quoted name after {Project: in the link; for example, a link
        // containing {Project:%22Alpha%22} gives Alpha, the text between the two markers.
        return StringUtil.subStringOrNull(link, "{Project:%22", "%22");
    }

    /**
     * Builds the argument bundle for a Submit transition and shows it in the content area with
     * slide animations; adding it to the back stack lets Back return to the previous screen.
     */
    public void performTransaction(FragmentManager fragmentManager, String projectName) {
        Bundle transitionBundle = new Bundle();
        transitionBundle.putInt("id", id);
        transitionBundle.putString("transitionName", "Submit");
        transitionBundle.putString("title", name);
        transitionBundle.putString("projectName", projectName);
        transitionBundle.putString("tableUUID", tableUUID);
        transitionBundle.putBoolean("checkoutsubmit", true);
        transitionBundle.putBoolean("offline", offline);
        // Only offline entries carry a url, read from the stored transition, so offlineTransition
        // must be set whenever offline is true.
        if(offline){
            transitionBundle.putString("url", offlineTransition.url);
        }
        transitionBundle.putString("IObj", UrlParser.getIObjParam(link)); 
        transitionBundle.putString("web_uri", link);

        Fragment transitionForm = new TransitionFormFragment();
        transitionForm.setArguments(transitionBundle);
        transitionForm.setRetainInstance(true);
        // commitAllowingStateLoss lets the change go through even after the activity has saved its
        // state, at the cost that it may not survive a restore.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_fragment, transitionForm, "form")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson=originalJson;
    }

    public void store(Context context) {
        // Without server support for offline, a dialog is shown and nothing is saved.
        if (!NavigationDrawer.serverSupportsOffline(context)) {
            NavigationDrawer.offlineNotAvailableDialog(context);
            return;
        }
        UrlParser urlParser = UrlParser.process(link);
        // Only links that resolve to an internal FormFragment are saved; a link that cannot open
        // internally or gives another fragment type ends in the toast below.
        if (urlParser.canOpenInternaly()) {
            Fragment fragment = urlParser.getFragment();
            if (fragment != null && fragment instanceof FormFragment) {
                FormFragment formFragment = (FormFragment) fragment;
                // The quick-link id is put into the fragment arguments before the form is handed
                // to FormSaver.
                setQuickLinksIdIfNeeded(formFragment);
                FormSaver.saveFormAsync(formFragment, originalJson, getName());
                return;
            }
        }
        Resources resources = context.getResources();
        String text = String.format(resources.getString(R.string.offline_cant_be_saved), getName());
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    protected void setQuickLinksIdIfNeeded(FormFragment fragment) {
        if (offlineTransition != null && fragment.getArguments()!=null ) {
            // For example, a url ending in #quickLinkId=42 splits into two parts and 42 is stored
            // under quickLinkId; a url without the marker yields one part and nothing is stored.
            String[] params = offlineTransition.url.split("#quickLinkId=");
            if (params.length > 1) {
                fragment.getArguments().putInt("quickLinkId", Integer.parseInt(params[1]));
            }
        }
    }

    private boolean isOfflineQuickLink() {
        return  offlineTransition!=null && offlineTransition.url.contains("#quickLinkId=");
    }

    public void remove() {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        // Deletes the stored transition row through the writable database; this needs
        // offlineTransition to have been set.
        offlineTransition.remove(db);
    }

    public void setOfflineTransition(OfflineTransition offlineTransition) {
        this.offlineTransition = offlineTransition;
    }
}
