/*
 * Describes one state transition of a record and opens its form. begin asks prepareTransition for
 * a TransitionFormFragment. prepareTransition shows a toast and returns null when the id is
 * invalid, or, offline, when a transition is already pending for the form or this one was not
 * stored offline. Otherwise the fragment replaces the main content under the tag form and goes on
 * the back stack.
 */
package com.fenmemex.mobilecore.form;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import java.util.Arrays;
import java.util.List;

public class Transition {
    /**
     * Id 0 marks a transition that cannot be started.
     */
    public static final int INVALID_TRANSITION = 0;

    String name;
    int id;
    String fromTitle;
    /**
     * Type values that isSupportedType accepts.
     */
    private final List<String> supportedTypes = Arrays.asList("regular", "delete", "update");
    String type;
    boolean isQuick = false;
    /**
     * Defaults to shown; HIDE makes isAllowed false, and the menus then show the entry disabled.
     */
    FormItem.ShowOption showOption = FormItem.ShowOption.SHOW_ALWAYS;

    public Transition(String name, int id) {
        this.name = name;
        this.id = id;
        isQuick = false;
    }

    public Transition(String name, int id, boolean isQuick) {
        this.name = name;
        this.id = id;
        this.isQuick = isQuick;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setFromTitle(String fromTitle){
        this.fromTitle = fromTitle;
    }

    public FormItem.ShowOption getShowOption() {
        return showOption;
    }

    public void setShowOption(FormItem.ShowOption showOption) {
        this.showOption = showOption;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setQuick(boolean quick) {
        isQuick = quick;
    }

    public void begin(final FormFragment currentForm) {
        Fragment transFragment = prepareTransition(currentForm);
        if (transFragment == null) {
            return;
        }

        // If the form has no fragment manager, the prepared fragment is dropped.
        final FragmentManager fragmentManager = currentForm.getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.content_fragment, transFragment, "form")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    Fragment prepareTransition(final FormFragment currentForm) {
        Context context = currentForm.getActivity();
        if (this.id == Transition.INVALID_TRANSITION){
            Toast.makeText(context,
                    String.format(context.getResources().getString(R.string.wrong_trans_id), this.id),
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        // Offline, only one pending transition per form is allowed; the toast names the one
        // already saved.
        if (currentForm.isOffline()) {
            PendingForm pendingForm = FormSaver.getPendingTransition(currentForm);
            if (pendingForm != null) {
                Toast.makeText(context,
                        String.format(context.getResources().getString(R.string.already_have_transition), pendingForm.transitionName),
                        Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Offline, this transition must already be stored for this table, record and id.
        if (currentForm.isOffline() && FormSaver.getOfflineTransition(
                currentForm.getTableId(), currentForm.getRecordId(), this.id) == null) {
            Toast.makeText(context, String.format(context.getResources().getString(R.string.off_transition_not_found), this.name),
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        final String transitionUrl = UrlConstructor.getTransitionFormUrl(currentForm.getProjectId(), currentForm.getTableId(),
                currentForm.getRecordId(), this.id);
        // The arguments carry what the transition form needs to load: ids, the transition form
        // URL, title, type, quick flag and offline state. The name is stored under both
        // transitionName and transName.
        Bundle args = new Bundle();
        args.putString("transitionName", name);
        args.putString("title", getVisualTitle());
        args.putInt("projectId", currentForm.getProjectId());
        args.putInt("tableId", currentForm.getTableId());
        args.putInt("recordId", currentForm.getRecordId());
        args.putInt("transId", this.id);
        args.putString("transName", name);
        args.putString("url", transitionUrl);
        args.putBoolean("isQuick", isQuick);
        args.putString("transType", type);
        args.putBoolean("offline", currentForm.isOffline());

        TransitionFormFragment transFragment = new TransitionFormFragment();
        transFragment.setArguments(args);
        // Retaining keeps the same fragment instance when the activity is recreated.
        transFragment.setRetainInstance(true);
        return transFragment;
    }

    /**
     * Joins the name and the source title with a space, so Approve and Draft give Approve Draft.
     */
    String getVisualTitle() {
        return this.name + " " + this.fromTitle;
    }

    public boolean isAllowed() {
        return this.getShowOption() != FormItem.ShowOption.HIDE;
    }

    /**
     * True if the name exactly equals any argument, with case significant.
     */
    public boolean matches(String... transNames) {
        for (final String curTransName : transNames) {
            if (this.getName().equals(curTransName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null type counts as unsupported.
     */
    boolean isSupportedType() {
        return type != null && supportedTypes.contains(type);
    }
}
