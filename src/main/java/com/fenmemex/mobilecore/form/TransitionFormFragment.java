/*
 * Runs one workflow transition form for an item: it collects the entered values, checks them
 * locally, sends them to the server in the background through SubmitAT and acts on the answer. A
 * successful answer closes the form and may open the new item. Field errors are shown on the form.
 * A follow-up form answer loads the next transition into the same fragment. A network failure
 * saves the form as a pending form for a later submit. isSubmitting, afterSubmit and
 * quickRedirectsCount are shared between the fragment and its task, and quick transitions skip the
 * UI and submit at once from initUI.
 */
package com.fenmemex.mobilecore.form;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.FieldsException;
import com.fenmemex.mobilecore.client.JsonAnswerException;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.OneMoreFormException;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.form.containers.AuthGroupBox;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.controls.Control;
import com.fenmemex.mobilecore.form.dialogs.CancelFormDialog;
import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.SelectionField;
import com.fenmemex.mobilecore.form.fields.TextField;
import com.fenmemex.mobilecore.form.fields.ValueToSearch;
import com.fenmemex.mobilecore.form.logic.ActionSeries;
import com.fenmemex.mobilecore.form.logic.InterruptionActionSeries;
import com.fenmemex.mobilecore.homescreen.ItemElement;
import com.fenmemex.mobilecore.homescreen.NavigationDrawer;
import com.fenmemex.mobilecore.offline.DelayedSubmitReceiver;
import com.fenmemex.mobilecore.offline.StoredNetInteract;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Form fragment for submit and transition forms; the submit path is submit(), then SubmitAT, then
 * onPostErrorChecked, and the cancel path is cancel(), then forceCancel(), then either a direct
 * close or an unlock request.
 */
public class TransitionFormFragment extends FormFragment {

    /**
     * True while local checks or the server request are in progress; cancel() does nothing while
     * it is set, and cancelSubmit() interrupts the submit actions only then.
     */
    private boolean isSubmitting = false;
    /**
     * Field name mapped to error text, filled through markFieldInvalid; any entry blocks a normal
     * submit and is listed as a field problem.
     */
    private HashMap<String, String> invalidFields = new HashMap<String, String>();
    /**
     * Actions run at the start of submit() before validation; if they report false, the submit is
     * abandoned and the form is shown again.
     */
    private InterruptionActionSeries onFormSubmitActions = new InterruptionActionSeries();
    /**
     * Set by forceCancel when the item data is empty; getFormItems then sends an unlockitem
     * request instead of building extra fields.
     */
    boolean wasCanceledWithoutUnlock = false;
    /**
     * Set when a follow-up form arrives after a submit, so the chained form still counts as an
     * item not yet submitted (uiOperation flag, new-item opening).
     */
    private boolean afterSubmit = false;
    /**
     * Counts consecutive quick transitions; toManyRedirects resets it on a non-quick one and
     * cancels the form above 20.
     */
    private int quickRedirectsCount = 0;
    /**
     * Whether a file or a link was added; read back from the arguments in getFormItems and used to
     * clear the fileRequired and urlRequired checks.
     */
    private boolean attachmentWasAdded = false;
    private boolean urlWasAdded = false;
    /**
     * Created in getFormItems only when the item asks for authentication; startFingerprintAuth and
     * stopFingerprintAuth act on it while it is non-null.
     */
    private AuthGroupBox authGroupBox = null;
    private AutoAssignManager autoAssignManager = new AutoAssignManager();
    private FloatingActionButton autoAssignButton;
    /**
     * Items of a quick transition, kept because no container is built for it; if the server
     * returns field errors they are used to build the form after all.
     */
    private ArrayList<FormItem> formItemsBackUp;

    /**
     * Background request for the form; with unlock false it sends a checkinitem command with the
     * values, with unlock true an unlockitem command. A null result means success, and any other
     * result describes why the request failed.
     */
    class SubmitAT extends RetryableAsyncTask<String, Void, JsonAnswerException> {
        boolean unlock = false;

        public SubmitAT(boolean unlock) {
            super();
            this.unlock = unlock;
        }

        /**
         * Hides the keyboard, the form and the buttons and shows progress for the duration of the
         * request; onStop undoes each step.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideSoftKeyboard();
            isSubmitting = true;
            addMenuItem.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            hideFAB();
            if (container != null) {
                container.getView().setVisibility(View.GONE);
                showSimplifiedView(false);
            }
        }

        @Override
        protected JsonAnswerException doInBackground(String... jsons) {
            // Only a real submit attaches the text of the inline note field as a note before the
            // values are sent.
            if (!unlock) addInlineNoteIfNeeded();

            RequestParams params = NetInteract.getInitialJsonPageParams()
                    .setParameter("command", unlock ? "unlockitem" : "checkinitem")
                    .setParameter("flex", "1");
            // Items that are being created, including a form that follows a submit, also get
            // uiOperation set to 1.
            if (itemNotYetSubmitted()) {
                params = params.setParameter("uiOperation", "1");
            }
            String answer;
            // Offline, the submit is stored and scheduled, and null is returned so
            // onPostErrorChecked treats it as done and closes the form.
            if (isOffline() && !unlock) {
                saveFormForDelayedSubmit(params, jsons[0]);
                DelayedSubmitReceiver.scheduleSavedFormSubmit();
                return null;
            }
            // Without a connection no request is made, and the null answer takes the
            // delayed-submit path below.
            if (DelayedSubmitReceiver.isNetworkConnected(getActivity())) {
                answer = NetInteract.getInstance().requestTmtrackText(params, jsons[0], NetInteract.AuthType.SSO);
            } else answer = null;
            if (answer == null) {
                // An unlock is never stored for later; only a submit is saved before the error
                // with the "will be submitted later" message is returned.
                if (!unlock) saveFormForDelayedSubmit(params, jsons[0]);
                String msg = RunningApp.getContext().getResources().getString(R.string.will_be_submitted_later);
                return new JsonAnswerException("Network problem", msg, "");
            }

            // The answer to a submit names the new item, which is opened once this form closes.
            if (!unlock && getJsonFormParser().isSubmit()) submittedItem = getJsonFormParser().parseSubmittedItem(answer);
            // parseSubmitAnswer turns the answer into the result handled by onPostErrorChecked,
            // where null is success.
            return getJsonFormParser().parseSubmitAnswer(answer);
        }

        /**
         * Stores the form with its attachments and control values
         * for a later submit.
         *
         * @param params request parameters of the submit
         * @param jsonFormValues values from form
         */
        private void saveFormForDelayedSubmit(RequestParams params, String jsonFormValues) {
            // The raw form JSON last parsed and a submit JSON prepared from the container are
            // stored together, so the pending form can be rebuilt and sent later.
            String savedForm = getJsonFormParser().getLastParsedString();
            String formTitle = getFormTitle();
            String jsonSubmitString = getJsonFormParser().prepareSubmitJSON(container, true);
            PendingForm pendingForm = new PendingForm(formTitle, params.format(),
                    jsonFormValues, savedForm, jsonSubmitString);
            pendingForm.transitionName = getTransitionName();
            // A pendingFormId argument of -1 means the form was not opened from a pending entry,
            // so the id is left null and a new entry is expected.
            pendingForm._id = getArguments().getLong("pendingFormId", -1);
            if (pendingForm._id == -1) pendingForm._id = null;
            // Any item still matched by the ValueToSearch matcher marks the stored form as
            // incomplete.
            if (container != null && container.findFormItems(ValueToSearch.getMatcher()).size() > 0)
                pendingForm.isIncomplete = true;
            pendingForm.controlValues = collectControlsValues();
            // The form URL is passed only in offline mode; online saves pass null.
            DelayedSubmitReceiver.saveFormForDelayedSubmit(pendingForm,
                    getJsonFormParser().isSubmit(),
                    isOffline() ? getUrl() : null,
                    getAttachmentManager());
        }

        /**
         * For a submit form the leading transition name and a space are cut from the title
         * argument, e.g. transition "Submit" and title "Submit Incident" give "Incident"; other
         * forms use the item title.
         */
        private String getFormTitle() {
            if (getJsonFormParser().isSubmit()) {
                String transName = getTransitionName();
                String fullTitle = getArguments().getString("title");
                if (fullTitle != null && fullTitle.startsWith(transName + " ")) {
                    return fullTitle.substring((transName + " ").length());
                }
                return fullTitle;
            } else return getItemTitle(getTitleValue());
        }

        /**
         * Saves only items that are both Control and Inputable; with no container (quick
         * transition) the result is an empty string.
         */
        private String collectControlsValues() {
            if (container == null) return "";
            return JsonFormParser.saveControls(container.findFormItems(new Container.SearchCondition() {
                @Override
                public boolean match(FormItem formItem) {
                    return formItem instanceof Control && formItem instanceof Inputable;
                }
            }));
        }

        /**
         * Within SubmitAT this method hides the fragment's own getTransitionName: it returns the
         * literal "Submit" for submit forms and otherwise the "transitionName" argument.
         */
        private String getTransitionName() {
            if (getJsonFormParser().isSubmit()) return "Submit";
            return getArguments().getString("transitionName");
        }

        /**
         * A retry builds a fresh task with the same unlock mode.
         */
        @Override
        protected RetryableAsyncTask<String, Void, JsonAnswerException> createNewInstance() {
            return new SubmitAT(unlock);
        }

        @Override
        protected void retryDenied() {}

        /**
         * Restores the visible form, buttons and simplified view after the request ends.
         */
        @Override
        protected void onStop() {
            isSubmitting = false;
            progressBar.setVisibility(View.GONE);
            addMenuItem.setEnabled(true);
            showFAB();
            if (container != null)
                container.getView().setVisibility(View.VISIBLE);
            if (isSimplifiedPrefEnabled()) showSimplifiedView(true);
        }

        @Override
        protected boolean isSuccess(JsonAnswerException res) {
            return res == null || !res.getCode().equals("Network error");
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        protected void onPostErrorChecked(JsonAnswerException res) {
            isSubmitting = false;
            // When the fragment is no longer attached to an activity, only the flag is reset and
            // no UI is touched.
            if (getActivity() == null) return;
            onStop();
            if (res == null) {
                // For a newly created item a back-stack listener is registered before
                // forceCloseFragment pops the form; that back-stack change fires the listener,
                // which opens the item.
                if (shouldOpenJustCreatedItem()) {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        Toast.makeText(getContext(), R.string.successfully_submitted,
                                Toast.LENGTH_SHORT).show();
                        openNewItemCallback = new OpenItemOnBackStackChangedListener(fm);
                    }
                } else {
                    Toast.makeText(getActivity(), unlock ? R.string.canceled : R.string.successful,
                            Toast.LENGTH_SHORT).show();
                }
                // A successful delete transition records the deleted record id.
                if (!unlock && isDeleteTransition()) deletedRecordId = recordId;
                // A pending entry this form came from is removed once sent online; after an unlock
                // it is removed only when the server does not support offline forms.
                long formId = getArguments().getLong("pendingFormId", -1);
                if (formId != -1 && !isOffline()
                        && (!unlock || !NavigationDrawer.serverSupportsOffline(getActivity()))) {
                    DelayedSubmitReceiver.removePendingSubmit(formId);
                }
                forceCloseFragment();
            } else if (res instanceof FieldsException) {
                // A quick transition had no container, so the backed-up items are given to the
                // base initUI, not this class's override, which would submit again.
                if (isQuickTransition() && container == null && formItemsBackUp != null)
                    TransitionFormFragment.super.initUI(formItemsBackUp);
                showFieldErrors(res);
            } else if (res instanceof OneMoreFormException) {
                handleNextTransition((OneMoreFormException) res);
            } else
                if (unlock && ("notlocked".equals(res.getCode()) || "Network problem".equals(res.getCode()))) {
                    forceCloseFragment();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.submit_error)
                            .setMessage(res.getMessage())
                            .setPositiveButton(android.R.string.ok, null);
                    // For a network problem the dialog cannot be dismissed: "do not save" drops
                    // the last pending submit, and "save and close" schedules it and closes; the
                    // second positive button replaces the plain OK.
                    if ("Network problem".equals(res.getCode())) {
                        builder.setCancelable(false)
                                .setNegativeButton(R.string.do_not_save, (dialog, which) -> DelayedSubmitReceiver.removeLastPendingSubmit())
                                .setPositiveButton(R.string.save_and_close, (dialog, which) -> {
                                    DelayedSubmitReceiver.scheduleSavedFormSubmit();
                                    forceCloseFragment();
                                });
                    }
                    builder.show();
                }
        }

        /**
         * A submit answer asking for another form continues in this fragment; a missing next
         * transition or too many redirects ends here, with toManyRedirects having already
         * cancelled.
         */
        private void handleNextTransition(OneMoreFormException ex) {
            if (jsonFormParser.isSubmit()) {
                afterSubmit = true;
            }
            Transition next = JsonFormParser.nextTransition(ex.getJson());
            if (next != null && !toManyRedirects(next)) {
                // Unsupported transition types cannot be shown, so the form is cancelled after a
                // message.
                if (next.isSupportedType()) {
                    prepareForNextTransition(next, ex.getJson());
                    reLoadForm();
                } else {
                    Toast.makeText(getContext(), R.string.unsupported_transition, Toast.LENGTH_SHORT).show();
                    forceCancel();
                }
            }
        }

        /**
         * Switches the fragment to the next transition: transId and the attachment manager are
         * updated, the title is rebuilt from the item title, and the arguments are overwritten so
         * isQuickTransition and isDeleteTransition read the new transition. NextFormLoader
         * receives the answer JSON, the current container and the previous loader.
         */
        private void prepareForNextTransition(Transition next, String json) {
            transId = next.id;
            getAttachmentManager().setTransId(transId);
            next.setFromTitle(getItemTitle(getTitleValue()));
            String title = next.getVisualTitle();
            if (getActivity() != null)
                getActivity().setTitle(title);
            if (getArguments() != null) {
                getArguments().putString("title", title);
                getArguments().putBoolean("isQuick", next.isQuick);
                getArguments().putString("transType", next.type);
            }
            formLoader = new NextFormLoader(json, container, formLoader);
            showSimplifiedView(false);
            if (container != null)
                container.getWrappedView().setVisibility(View.VISIBLE);
        }

    }

    /**
     * True for submit forms and for any form that followed a submit in this fragment.
     */
    private boolean itemNotYetSubmitted() {
        return getJsonFormParser().isSubmit() || afterSubmit;
    }

    /**
     * The created item is opened only online and when the "closeOnSubmit" argument is not set.
     */
    private boolean shouldOpenJustCreatedItem() {
        return itemNotYetSubmitted() && !isOffline()
                && !getArguments().getBoolean("closeOnSubmit", false);
    }

    /**
     * Each quick transition increments the counter and a non-quick one resets it, so the 21st
     * quick transition in a row shows a message, cancels the form and returns true.
     */
    private boolean toManyRedirects(Transition next) {
        if (next.isQuick) {
            quickRedirectsCount++;
            if (quickRedirectsCount > 20) {
                Toast.makeText(getContext(), R.string.to_many_redirects, Toast.LENGTH_SHORT).show();
                forceCancel();
                return true;
            }
        } else quickRedirectsCount = 0;
        return false;
    }

    /**
     * Shows the general message from the answer first, then one entry per field problem, and
     * scrolls to the list.
     */
    private void showFieldErrors(JsonAnswerException res) {
        clearErrors();
        showErrors(true);
        addError(res.getMessage());
        for (FieldsException.FieldProblem error : ((FieldsException) res).getProblemList()) {
            addError(error);
        }
        scrollToErrors();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        autoAssignButton = view.findViewById(R.id.fab_aa_fields);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.transition_form, menu);
        initSimplifiedModeMenu(menu);
        initAddMenu(menu);
    }

    /**
     * Submit forms drop the email entry from the add menu and disable email attachments.
     */
    @Override
    protected void updateAddMenuState() {
        super.updateAddMenuState();
        if (getJsonFormParser().isSubmit() && addMenuItem != null) {
            addMenuItem.getSubMenu().removeItem(R.id.add_email);
            Attachment.setCanEmail(false);
        }
    }

    /**
     * In simple view a field that becomes required is moved into the required list or restored, by
     * moveOneRequired.
     */
    public void onMarkRequiredAction(Inputable inputable) {
        Log.d("SimpleView", "onMarkRequiredAction " + inputable.getName());
        if (isSimpleView()) moveOneRequired(inputable);
    }

    /**
     * Showing a section in simple view moves all its required fields to the required list; hiding
     * it puts them back into the section.
     */
    public void onSectionVisibilityChange(Container section, boolean isSectionVisible) {
        Log.d("SimpleView", "onSectionVisibilityChange " + section.getName());
        if (isSimpleView()) {
            if (isSectionVisible) moveAllRequiredFromSection(section);
            else section.restoreRequiredFields();
        }
    }

    /**
     * Only fields shown in simple mode are handled; a field inside a hidden container is restored
     * to its place instead of moved.
     */
    private void moveOneRequired(Inputable inputable) {
        if (inputable.showInSimpleMode()) {
            if (container.canBeFoundInVisibleContainer((FormItem) inputable))
                moveToRequiredList((FormItem) inputable);
            else container.restoreRequiredField((FormItem) inputable);
        }
    }

    /**
     * Closing goes through cancel(), so the confirmation dialog and the unlock logic apply.
     */
    @Override
    public void closeFormFragment() {
        cancel();
    }

    /**
     * Pops the form, ends pending-form editing, and in offline mode releases pending attachments
     * held by the attachment manager.
     */
    public void forceCloseFragment() {
        popForm();
        PendingForm.endEditing();
        if (isOffline()) DelayedSubmitReceiver.cleanUpPendingAttachments(getAttachmentManager());
    }

    public void cancelSubmit() {
        if (isSubmitting) onFormSubmitActions.interrupt();
    }

    /**
     * @param fieldName name of the field
     * @param errorText to show
     */
    public void markFieldInvalid(String fieldName, String errorText) {
        invalidFields.put(fieldName, errorText);
    }

    /**
     * @param fieldName name of the field
     */
    public void markFieldValid(String fieldName) {
        invalidFields.remove(fieldName);
    }

    public ActionSeries getOnFormSubmitActions() {
        return onFormSubmitActions;
    }

    @Override
    protected void clearFormSpecificActions() {
        super.clearFormSpecificActions();
        onFormSubmitActions.clear();
    }

    /**
     * Submits only when the form passes all checks.
     */
    public void submit() {
        submit(false);
    }

    /**
     * With saveIncompleted true, the required, invalid-value, attachment and URL checks are
     * ignored and the form is sent as it is.
     */
    public void submit(boolean saveIncompleted) {
        // Nothing is done while the form is still loading.
        if (formIsLoading) return;
        isSubmitting = true;
        addMenuItem.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        hideFAB();
        showErrors(false);
        clearErrors();
        // Empty lists let a form without a container (quick transition) pass the checks.
        List<Inputable> emptyRequiredFields = Collections.emptyList();
        List<FormItem> FormItemsWithInvalidValues = Collections.emptyList();
        if (container != null) {
            container.getView().setVisibility(View.GONE);
            showSimplifiedView(false);
            // The submit actions may veto the submit, in which case every UI change made above is
            // reversed.
            if (!onFormSubmitActions.performInterraptable()) {
                isSubmitting = false;
                progressBar.setVisibility(View.GONE);
                container.getView().setVisibility(View.VISIBLE);
                if (isSimplifiedPrefEnabled()) showSimplifiedView(true);
                showFAB();
                addMenuItem.setEnabled(true);
                return;
            }
            // Delete transitions skip the required-field and value checks.
            if (!isDeleteTransition()) {
                emptyRequiredFields = container.findEmptyRequiredFields();
                // Values still matched by the search matcher are treated as invalid only online.
                if (!isOffline())
                    FormItemsWithInvalidValues = container.findFormItems(ValueToSearch.getMatcher());
            }
        }
        if (saveIncompleted || (emptyRequiredFields.isEmpty() && invalidFields.isEmpty()
                && !isAttachmentRequired() && !isUrlRequired()
                && FormItemsWithInvalidValues.isEmpty())) {

            // All checks passed or were skipped, so the values are serialized and sent by a
            // retryable SubmitAT.
            String jsonObjectString = getJsonFormParser().prepareSubmitJSON(container);
            new SubmitAT(false).retryableExecute(jsonObjectString);
        } else {
            progressBar.setVisibility(View.GONE);
            lockSubviewsFocusability();
            if (container != null) container.getView().setVisibility(View.VISIBLE);
            unlockSubviewsFocusability();
            if (isSimplifiedPrefEnabled()) showSimplifiedView(true);
            addMenuItem.setEnabled(true);
            clearErrors();
            showErrors(true);
            // The general "fields are invalid" line appears only for field problems, not for a
            // missing attachment or link alone.
            if (!(emptyRequiredFields.isEmpty() && invalidFields.isEmpty()
                    && FormItemsWithInvalidValues.isEmpty())) {
                addError(getActivity().getString(R.string.fields_are_invalid));
            }
            for (Inputable field : emptyRequiredFields) {
                String title = field.getDisplay();
                // For a field displayed as Title the message is 'Title' followed by the
                // required-field error text.
                String msg = '\'' + title + '\'' + getActivity().getString(R.string.required_field_error);
                addError(new FieldsException.FieldProblem(field.getName(), msg));
            }
            if (!invalidFields.isEmpty()) {
                for (Map.Entry<String, String> field : invalidFields.entrySet()) {
                    addError(new FieldsException.FieldProblem(field.getKey(), field.getValue()));
                }
            }
            if (!FormItemsWithInvalidValues.isEmpty()) {
                for (FormItem field : FormItemsWithInvalidValues) {
                    addError(new FieldsException.FieldProblem(field.getName(), field.getDisplay()));
                }
            }
            if (isAttachmentRequired())
                addError(getActivity().getString(R.string.attach_required_error), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        startAttachChooser();
                    }
                });
            if (isUrlRequired())
                addError(getActivity().getString(R.string.attach_url_required_error), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        startUrlDialog();
                    }
                });
            scrollToErrors();
            showFAB();
            // Offline, the user may save anyway: with the usual saveIncompleted of false, the
            // dialog calls submit(true), which skips the checks.
            if (isOffline()) {
                final boolean saveIncompletedFinal = saveIncompleted;
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.offline_fields_are_invalid)
                        .setMessage(R.string.offline_save_anyway)
                        .setPositiveButton(R.string.offline_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submit(!saveIncompletedFinal);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
            // Sending did not start, so the flag is cleared and cancel() works again.
            isSubmitting = false;
        }

        hideSoftKeyboard();
    }

    /**
     * Ignored during a submit; otherwise it asks for confirmation unless the "ask_before_cancel"
     * preference is off.
     */
    public void cancel() {
        if (isSubmitting) return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref.getBoolean("ask_before_cancel", true)) {
            FragmentManager fm = getFragmentManager();
            // A fragment already tagged "dialog" prevents a second confirmation dialog.
            if (fm == null || fm.findFragmentByTag("dialog") != null) return;
            CancelFormDialog dialog = CancelFormDialog.Companion.newInstance(isOffline());
            dialog.show(fm, "dialog");
        } else {
            forceCancel();
        }
    }

    /**
     * Items that are empty, new, or handled offline need no unlock and are closed directly, with
     * wasCanceledWithoutUnlock set only for empty item data; other items are unlocked by
     * SubmitAT(true), which closes the form when done.
     */
    public void forceCancel() {
        if (getJsonFormParser().isItemDataEmpty() || getJsonFormParser().isSubmit()
                || itemNotYetSubmitted() || isOffline()) {
            wasCanceledWithoutUnlock = getJsonFormParser().isItemDataEmpty();
            forceCloseFragment();
        } else {
            String jsonObjectString = getJsonFormParser().prepareUnlockJSON();
            progressBar.setVisibility(View.VISIBLE);
            new SubmitAT(true).retryableExecute(jsonObjectString);
        }
    }

    /**
     * Adds client-side items to the parsed form: an inline note, the authentication box and
     * missing required fields. It also loads allowed actions, attachments, ids and the auto-assign
     * data.
     */
    @Override
    protected ArrayList<FormItem> getFormItems() throws JsonAnswerException {
        ArrayList<FormItem> items = super.getFormItems();
        // After a cancel without unlock, an unlockitem request is sent here and the items are
        // returned without the extra fields.
        if (wasCanceledWithoutUnlock) {
            String jsonFormString = getJsonFormParser().prepareUnlockJSON();
            RequestParams params = NetInteract.getInitialJsonPageParams()
                    .setParameter("command", "unlockitem")
                    .setParameter("flex", "1");
            NetInteract.getInstance().requestTmtrackText(params, jsonFormString, NetInteract.AuthType.SSO);
            return items;
        } else if (items != null) {
            // The required note is a text field named "!newnote", placed after TITLE or at the end
            // when there is no TITLE.
            if (isNoteRequired() && getActivity() != null) {
                TextField newNote = new TextField("!newnote", 0,
                        getActivity().getString(R.string.new_note_fake_field_title), "memo", true);
                newNote.setRequired(true);
                newNote.setForm(this);
                if (!Container.addItemAfter(items, newNote, "TITLE")) items.add(newNote);
            }
            if (isAuthRequired()) {
                authGroupBox = AuthGroupBox.create(this);
                items.add(0, authGroupBox);
            }
            items = appendAbsentRequiredFields(items);
            SearchKnowledgeWidgetHelper.addKBSearchWidget(items);
        }
        // Offline forms read from the stored copy of the server data instead of the network.
        NetInteract netInteract = isOffline() ? StoredNetInteract.getInstance() : NetInteract.getInstance();

        // Allowed actions are fetched only for items not yet submitted whose form data lacks them.
        if (!getJsonFormParser().hasAllowedActions() && itemNotYetSubmitted()) {
            String allowedActions = netInteract.requestText(UrlConstructor.getActionsUrl(getProjectId(),
                    getTableId(), getRecordId()),
                    NetInteract.AuthType.SSO);
            getJsonFormParser().parseAllowedActions(allowedActions);
        }
        getAttachmentManager().reload(getJsonFormParser());
        // Ids still 0 are filled from the parsed form.
        if (transId == 0) transId = getTransId();
        if (projectId == 0) projectId = getProjectId();
        if (tableId == 0) tableId = getJsonFormParser().getTableId();
        attachmentWasAdded = getArguments().getBoolean("attachmentWasAdded", false);
        urlWasAdded = getArguments().getBoolean("urlWasAdded", false);
        autoAssignManager.load(items, this, isOffline());
        return items;
    }

    /**
     * Adds each required field named by the form data that is not among the items, into
     * "Standard_Section" when it is a container, otherwise after TITLE or at the end. A field that
     * fails to parse is logged and skipped.
     */
    private ArrayList<FormItem> appendAbsentRequiredFields(ArrayList<FormItem> formItems) {
        ArrayList<String> names = getJsonFormParser().getAllRequiredFieldsNames();
        ArrayList<Field> missedRequiredFields = new ArrayList<Field>();
        for (String name : names) {
            if (Container.getFormItem(name, formItems) == null) {
                try {
                    Field field = getJsonFormParser().getField(name);
                    missedRequiredFields.add(field);
                    field.setForm(this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        FormItem std = Container.getFormItem("Standard_Section", formItems);
        Container standard = null;
        if (std != null && std instanceof Container) standard = (Container) std;
        if (!missedRequiredFields.isEmpty()) {
            for (Field field : missedRequiredFields) {
                if (standard != null) standard.addItem(field);
                else if (!Container.addItemAfter(formItems, field, "TITLE")) formItems.add(field);
            }
        }

        return formItems;
    }

    /**
     * A quick transition builds no UI: the items are kept as a backup and submitted at once.
     */
    @Override
    protected void initUI(ArrayList<FormItem> formItems) {
        if (isQuickTransition()) {
            container = null;
            formItemsBackUp = formItems;
            submit();
        } else {
            super.initUI(formItems);
            // Delete transitions ask for confirmation; OK submits and Cancel cancels the form, and
            // the dialog cannot be dismissed otherwise.
            if (isDeleteTransition()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete)
                        .setMessage(R.string.confirm_delete)
                        .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (dialog, which) -> submit())
                        .setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) (dialog, which) -> forceCancel())
                        .setCancelable(false)
                        .show();
            }
            // A non-zero message id means the transition cannot be done here; closing the message
            // by OK or by cancel cancels the form.
            int msgId = getNotSupportedRequiredActionMessage();
            if (msgId != 0) {
                AlertDialog.Builder msgDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.transition_not_available)
                        .setMessage(msgId)
                        .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (dialog, which) -> forceCancel())
                        .setCancelable(true)
                        .setOnCancelListener((DialogInterface.OnCancelListener) dialog -> forceCancel());
                msgDialog.show();
            }
            if (isSimplifiedPrefEnabled()) toggleSimpleView();
            // An "errors" argument holds a submit answer and is parsed the same way: field errors
            // are shown on the form, other errors in a dialog, and a follow-up form answer is
            // ignored.
            if (getArguments().containsKey("errors")) {
                String lastErrorJSON = getArguments().getString("errors");
                JsonAnswerException ex = getJsonFormParser().parseSubmitAnswer(lastErrorJSON);
                if (ex != null) {
                    if (ex instanceof FieldsException) {
                        showFieldErrors(ex);
                    } else if (!(ex instanceof OneMoreFormException)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.submit_error)
                                .setMessage(ex.getMessage())
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(true)
                                .show();
                    }
                }
            }
            // Values saved in a pending form are put back into the controls, and its attachments
            // are uploaded again when online.
            long formId = getArguments().getLong("pendingFormId", -1);
            PendingForm.setSavedControlValues(formId, container);
            reUploadAttachmentsIfNeeded(formId);
            startFingerprintAuth();
        }
    }

    /**
     * Only online and with a pending form id; each attachment listed for re-upload is attached
     * again.
     */
    private void reUploadAttachmentsIfNeeded(long formId) {
        if (isOffline() || formId == -1) return;
        PendingForm form = PendingForm.loadMinData(formId);
        if (form != null) {
            for (AttachmentManager.AttachmentInfo info : form.getAttachmentsToReUpload()) {
                attachExecute(info);
            }
        }
    }

    /**
     * Offline the main button shows a check icon; the auto-assign button is shown and wired only
     * when auto-assign is available.
     */
    @Override
    protected void initFAB() {
        super.initFAB();
        if (isOffline()) {
            fabButton.setImageResource(R.drawable.ic_check_vec);
        }
        if (autoAssignManager.isAvailable() && autoAssignButton != null) {
            autoAssignButton.setVisibility(View.VISIBLE);
            autoAssignButton.setOnClickListener(v -> autoAssignFields());
        }
    }

    @Override
    protected void hideFAB() {
        super.hideFAB();
        if (autoAssignManager.isAvailable() && autoAssignButton != null) {
            autoAssignButton.hide();
        }
    }

    @Override
    protected void showFAB() {
        super.showFAB();
        if (autoAssignManager.isAvailable() && autoAssignButton != null) autoAssignButton.show();
    }

    /**
     * Delete transitions never warn. Otherwise, unless turned off, a dialog lets the user continue
     * to the base warning or cancel the form; ticking its checkbox stores "ask_unsupported_form"
     * as false.
     */
    @Override
    protected void showUnsupportedWarning() {
        if (isDeleteTransition()) return;
        if (askUnsupportedForm()) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout customView = (LinearLayout) layoutInflater.inflate(R.layout.unsupported_form_dialog, null);
            CheckBox checkBox = customView.findViewById(R.id.ask_before_cancel);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sharedPref.edit()
                            .putBoolean("ask_unsupported_form", !isChecked)
                            .apply();
                }
            });

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.unsupported_error_title)
                    .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            TransitionFormFragment.super.showUnsupportedWarning();
                        }
                    })
                    .setView(customView)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forceCancel();
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            forceCancel();
                        }
                    })
                    .show();
        } else {
            super.showUnsupportedWarning();
        }
    }

    protected boolean askUnsupportedForm() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getBoolean("ask_unsupported_form", true);
    }

    /**
     * A non-empty PROJECTID field value becomes the title; otherwise the base title is used.
     */
    @Override
    protected String getFormTitle() {
        FieldValue fieldValue = getJsonFormParser().getFieldValue("PROJECTID");
        if (fieldValue != null && !"".equals(fieldValue.toString())) return fieldValue.toString();
        return super.getFormTitle();
    }

    @Override
    protected void onFABPressed() {
        submit();
    }

    protected boolean isQuickTransition() {
        return getArguments().getBoolean("isQuick", false);
    }

    /**
     * A form counts as a delete when transId equals 2 or the "transType" argument is "delete".
     */
    protected boolean isDeleteTransition() {
        return transId == 2 || "delete".equals(getArguments().getString("transType"));
    }

    protected int getNotSupportedRequiredActionMessage() {
        if (getJsonFormParser().getItemFlag("itemRequired")) {
            return R.string.item_is_required_error;
        }
        return 0;
    }

    /**
     * Localized name used in the inline note title: the submit name for submit forms, otherwise
     * the "transName" argument or an empty string.
     */
    private String getTransitionName() {
        if (getJsonFormParser().isSubmit()) {
            return getActivity().getString(R.string.submit_transition_name);
        }
        return getArguments().getString("transName", "");
    }

    /**
     * A note is required by the item flag unless the "noteWasAdded" argument is set.
     */
    private boolean isNoteRequired() {
        return getJsonFormParser().getItemFlag("noteRequired")
                && !getArguments().getBoolean("noteWasAdded", false);
    }

    /**
     * Called from doInBackground, so the field is disabled through runOnUiThread. Once disabled, a
     * later submit of the same form does not attach the note again.
     */
    private void addInlineNoteIfNeeded() {
        if (isNoteRequired()) {
            Field field = (Field) container.findFormItem("!newnote");
            if (field != null && !field.getValue().isEmpty() && field.isEnabled()) {
                Note note = new Note(field.getValue().toString());
                note.setTitle(getActivity().getString(R.string.inline_note_title, getTransitionName()));
                note.setUnrestricted(false);
                if (getAttachmentManager().doAttach(new AttachmentManager.AttachmentInfo(note))) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Field field = (Field) container.findFormItem("!newnote");
                            if (field != null) field.setEnabled(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Field attachments do not count; a FILE attachment clears the file requirement and a LINK
     * clears the URL requirement.
     */
    @Override
    public void onNewAttachmentWasAdded(Attachment item) {
        super.onNewAttachmentWasAdded(item);
        if (!(item instanceof FieldAttachment)) {
            attachmentWasAdded |= item.type == Attachment.Type.FILE;
            urlWasAdded |= item.type == Attachment.Type.LINK;
        }
    }

    public boolean isAttachmentRequired() {
        return getJsonFormParser().getItemFlag("fileRequired") && !attachmentWasAdded;
    }

    public boolean isUrlRequired() {
        return getJsonFormParser().getItemFlag("urlRequired") && !urlWasAdded;
    }


    public OpenItemOnBackStackChangedListener getOpenNewItemCallback() {
        return openNewItemCallback;
    }

    private OpenItemOnBackStackChangedListener openNewItemCallback;
    private ItemElement submittedItem;

    /**
     * One-shot listener: on the first back-stack change it unregisters itself, clears the callback
     * and opens the item parsed from the submit answer, or, if there is none, an item built from
     * this form's record, table and project ids.
     */
    public class OpenItemOnBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {

        private FragmentManager fragmentManager;

        OpenItemOnBackStackChangedListener(FragmentManager fm) {
            fragmentManager = fm;
            fragmentManager.addOnBackStackChangedListener(this);
        }

        @Override
        public void onBackStackChanged() {
            fragmentManager.removeOnBackStackChangedListener(this);
            openNewItemCallback = null;
            FormInfo info = getFormInfo();
            ItemElement item = new ItemElement("", 0);
            item.setRecordId(info.getRecordId());
            item.setTableId(info.getTableId());
            item.setProjectId(info.getProjectId());
            (submittedItem != null ? submittedItem : item).performTransaction(fragmentManager);
        }
    }

    /**
     * Fills the form to close the item with a knowledge article: it sets the close flag, the
     * RESOLVED value and the article id and title. The remaining fields are filled only if
     * RESOLVED took the wanted value, and the form is submitted in either case.
     */
    public void closeByKB(String articleId, String articleTitle) {
        Field onformSubmitClose = (Field) findFormItem("SUBMIT___CLOSE");
        if (onformSubmitClose != null) onformSubmitClose.setValue(new FieldValue("1"));
        Field resolved = (Field) findFormItem("RESOLVED");
        String resolvedText = "with Knowledge Center Article";
        // The number is passed through to SelectionField.findValue together with the text.
        FieldValue resolvedValue = safeSetValue(resolved, resolvedText, 408);

        Field kbId = (Field) findFormItem("KNOWLEDGE_ARTICLE_ID");
        // Unlike the other lookups, KNOWLEDGE_ARTICLE_ID is used without a null check.
        kbId.setValue(new FieldValue(articleId));

        Control kbTitle = (Control) findFormItem("KbArticleTitle");
        if (kbTitle != null) kbTitle.setValue(articleTitle + " (Id: " + articleId + ")");

        // If RESOLVED is missing or did not take the found value, the form is submitted without
        // the summary and the defaults.
        if (resolved == null || !resolved.getValue().equals(resolvedValue)) {
            submit();
            return;
        }
        String host = NetInteract.getInstance().getTmtrackBase();
        // Builds the article link from the server base URL and the article id, for use in the
        // resolution summary.
        String url = host + "tmtrack.dll?shell=srp&StdPage&template=article&articleId=" + articleId;
        Field resolSum = (Field) findFormItem("RESOLUTION_SUMMARY");
        if (resolSum != null)
            resolSum.setValue(new FieldValue("Resolved using the following Knowledge Center article: <a href='" + url + "' target='_blank'>"
                    + (kbTitle != null ? kbTitle.getValue() : articleTitle + " (Id: " + articleId + ")") + "</a>"));

        Field priority = (Field) findFormItem("PRIORITY");
        // Priority, severity and impact get default values only when priority is still empty.
        if (priority != null && priority.isEmpty()) {
            safeSetValue(priority, "5", 373);
            safeSetValue((Field) findFormItem("SEVERITY"), "Low", 374);
            safeSetValue((Field) findFormItem("IMPACT"), "Single User", 378);
        }

        // The field displayed as "Description" gets "(None)" when empty.
        Field failedTaskDuration = (Field) findFormItemByDisplay("Description");
        if (failedTaskDuration != null && failedTaskDuration.isEmpty()) {
            failedTaskDuration.setValue(new FieldValue("(None)"));
        }
        submit();
    }

    /**
     * Sets only SelectionField fields, with the value found by findValue, and returns that value;
     * other fields and null give null with no change.
     */
    private FieldValue safeSetValue(Field field, String value, int id) {
        if (field == null || !(field instanceof SelectionField)) return null;
        FieldValue fv = ((SelectionField) field).findValue(value, id);
        field.setValue(fv);
        return fv;
    }

    /**
     * Authentication is used only when the item flag is set and the fragment has a context.
     */
    private boolean isAuthRequired() {
        return getJsonFormParser().getItemFlag("authRequired") && getContext() != null;
    }

    private void startFingerprintAuth() {
        if (authGroupBox != null) {
            authGroupBox.authenticate(getContext());
        }
    }

    private void stopFingerprintAuth() {
        if (authGroupBox != null) authGroupBox.cancelAuthenticate();
    }

    /**
     * Fingerprint authentication runs while the fragment is resumed and is cancelled on pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        startFingerprintAuth();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopFingerprintAuth();
    }

    /**
     * A null field lets the auto-assign manager handle all fields; autoAssignField passes a single
     * selection field.
     */
    public void autoAssignFields() {
        autoAssignManager.run(this, null);
    }

    public void autoAssignField(SelectionField field) {
        autoAssignManager.run(this, field);
    }
}
