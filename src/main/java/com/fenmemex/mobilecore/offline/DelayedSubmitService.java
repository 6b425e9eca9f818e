/*
 * Submits forms and attachments that were queued while offline, running as a foreground
 * IntentService on a background thread. startSubmit takes a shared wake lock and starts the
 * service. onHandleIntent then walks the pending forms from DelayedSubmitReceiver, sending full
 * forms through handleSubmitAction and attachment-only forms through handleAttachAction, and
 * releases the lock once the batch is done. A full submit has these steps: resolve placeholder
 * selection values by server search, optionally check the item out and patch its ids into the
 * stored JSON, post the body, then report the outcome in a per-form notification. Failed forms
 * stay queued in the ERROR state, and successful ones are removed.
 */
package com.fenmemex.mobilecore.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.fenmemex.mobilecore.MainActivity;
import com.fenmemex.mobilecore.NotificationUtils;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.client.JsonAnswerException;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.JsonStoredFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.AttachmentManager;
import com.fenmemex.mobilecore.form.FormInfo;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.form.fields.FieldValue;
import com.fenmemex.mobilecore.form.fields.MultiSelectionFieldValue;
import com.fenmemex.mobilecore.form.fields.SelectionField;
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue;
import com.fenmemex.mobilecore.form.fields.ValueToSearch;
import com.fenmemex.mobilecore.homescreen.ItemElement;
import com.fenmemex.mobilecore.offline.db.PendingAttachment;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles queued intents one at a time, so the instance fields below are never
 * touched by two submissions at once.
 */
public class DelayedSubmitService extends IntentService {
    /**
     * The only action onHandleIntent reacts to; intents carrying any other action are ignored.
     */
    private static final String ACTION_SUBMIT = "com.fenmemex.mobilecore.storeforward.action.SUBMIT";

    /**
     * Tag of the partial wake lock that keeps the CPU awake from startSubmit until the batch
     * finishes.
     */
    public static final String LOCK_NAME_STATIC = "com.fenmemex.mobilecore.storeforward.static";
    /**
     * Created lazily by getLock and shared by every caller in the process.
     */
    private static PowerManager.WakeLock lockStatic = null;
    /**
     * Reused across attachments; getAttachmentManager points it at the current form's FormInfo
     * before each use.
     */
    private AttachmentManager attachmentManager = null;
    /**
     * Result of the most recent handleAttachAction upload; a skipped attachment leaves it
     * unchanged.
     */
    private boolean attachSucceeded = true;

    public DelayedSubmitService() {
        super(DelayedSubmitService.class.getSimpleName());
    }

    /**
     * The lock is acquired before the intent is queued, so the device cannot sleep before
     * onHandleIntent runs; the release at the end of onHandleIntent balances this acquire. On
     * Android O and later the service must be started as a foreground service, which is why
     * onHandleIntent calls startForeground first.
     */
    static void startSubmit(Context context) {
        DelayedSubmitService.acquireStaticLock(context);
        Intent intent = new Intent(context, DelayedSubmitService.class);
        intent.setAction(ACTION_SUBMIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SUBMIT.equals(action)) {
                // Must come first, because a service started with startForegroundService has to
                // enter the foreground quickly or the system stops it.
                startForeground();
                List<PendingForm> forms = DelayedSubmitReceiver.getPendingForms();
                for (PendingForm item : forms) {
                    // Checked between forms, so a stop request takes effect only after the current
                    // form has finished.
                    if (OfflineJobService.shouldStop) break;
                    // Forms the user is still editing are skipped and stay queued for a later run.
                    if (!item.isEditing()) {
                        if (!item.isAttachmentsOnlyForm()) {
                            handleSubmitAction(item);
                        } else {
                            item.updateSyncState(PendingForm.SyncState.IN_PROGRESS);
                            List<PendingAttachment> pendingAttachments = item.getPendingAttachments();
                            boolean allUploaded = true;
                            for (PendingAttachment attachment : pendingAttachments) {
                                // Reset before each upload, so an attachment that
                                // handleAttachAction skips (already uploaded) counts as a success.
                                attachSucceeded = true;
                                handleAttachAction(attachment, item.getFormInfo(), true);
                                // A single failed attachment keeps the whole form in the queue;
                                // for example, results true, false, true leave allUploaded false
                                // and the form in ERROR.
                                allUploaded &= attachSucceeded;
                            }
                            if (allUploaded) {
                                DelayedSubmitReceiver.removePendingSubmit(item);
                            } else {
                                item.updateSyncState(PendingForm.SyncState.ERROR);
                            }
                        }
                    }
                }

                // Balances the acquire made in startSubmit; the lock is reference counted, so each
                // start needs exactly one release.
                getLock(this).release();
                // The job service is told it finished only while forms are still queued, and it
                // receives that pending state again.
                if (DelayedSubmitReceiver.isPending()) {
                    OfflineJobService.finished(DelayedSubmitReceiver.isPending());
                }
            }
        }
    }

    /**
     * Builds the indeterminate "outbox sync" notification that keeps the service in the foreground
     * during the batch.
     */
    private void startForeground() {
        final Notification notification = NotificationUtils.builder(this, "channel_offline")
                .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                .setContentTitle(getString(R.string.offline_outbox_sync))
                .setProgress(0, 0, true)
                .build();

        // Android rejects notification id 0 for startForeground, so a fixed nonzero id is used.
        startForeground(-1, notification);
    }

    /**
     * Creates the manager on first use; later calls retarget the same instance to the given form,
     * so it always uploads for the caller's form.
     */
    private AttachmentManager getAttachmentManager(FormInfo formInfo) {
        if (attachmentManager == null) {
            attachmentManager = new AttachmentManager(formInfo);
        } else {
            attachmentManager.setFormInfo(formInfo);
        }
        return attachmentManager;
    }

    /**
     * Runs one queued form end to end and leaves it either removed from the queue or in the ERROR
     * state with rawError set.
     */
    private void handleSubmitAction(@NonNull final PendingForm pendingForm) {
        pendingForm.updateSyncState(PendingForm.SyncState.IN_PROGRESS);

        final NotificationManager notificationManager = NotificationUtils.getManager(getContext());
        NotificationCompat.Builder notificationBuilder = NotificationUtils.builder(getContext(), "channel_offline");
        notificationBuilder.setContentTitle(pendingForm.title)
                .setContentText(getString(R.string.submitting))
                .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                .setProgress(0, 0, true);

        // Keyed by the form's database id, so the final notify at the end of this method replaces
        // this "submitting" notice.
        notificationManager.notify(pendingForm._id.intValue(), notificationBuilder.build());

        // May rewrite body and extendedBody. Any unresolved value blocks the submit, and its field
        // list becomes the error JSON shown to the user.
        List<Pair<String, String>> unfoundValues = searchMissingValues(pendingForm);
        boolean success = unfoundValues.isEmpty();
        int recLockId = 0;
        String server_response = null;
        String errors = unfoundValues.isEmpty() ? null : prepareUnfoundValuesError(unfoundValues);
        if (!TextUtils.isEmpty(pendingForm.checkoutURL)) {
            // Check the item out first, retrying a few times on network failure
            String checkout_response = NetInteract.getInstanceCopy().requestText(pendingForm.checkoutURL, NetInteract.AuthType.SSO);
            // The first request plus up to five retries: the loop body runs while tryCount goes 5,
            // 4, 3, 2, 1, which makes six attempts at most.
            int tryCount = 5;
            while (checkout_response == null && tryCount-- > 0) {
                checkout_response = NetInteract.getInstanceCopy().requestText(pendingForm.checkoutURL, NetInteract.AuthType.SSO);
            }

            if (checkout_response != null) {
                int recordId = JsonFormParser.getRecordID(checkout_response);
                if (recordId != 0) {
                    // Patches the first "recordId" number in the stored JSON with the checked-out
                    // id; for example "recordId":0 becomes "recordId":42.
                    pendingForm.body = pendingForm.body.replaceFirst("(\"recordId\":)\\d+", "$1" + recordId);
                    pendingForm.extendedBody = pendingForm.extendedBody.replaceFirst("(\"recordId\":)\\d+", "$1" + recordId);
                    // The record id is kept on the form only when the body is a submit, and
                    // unlockitem later uses it.
                    if (JsonFormParser.parseIsSubmit(pendingForm.body)) {
                        pendingForm.recordId = recordId;
                    }
                }
                // A nonzero lock id means the item is now locked, and the failure path uses it to
                // unlock the item again.
                recLockId = JsonFormParser.getLockID(checkout_response);
                if (recLockId != 0) {
                    pendingForm.body = pendingForm.body.replaceFirst("(\"recLockId\":)\\d+", "$1" + recLockId);
                    pendingForm.extendedBody = pendingForm.extendedBody.replaceFirst("(\"recLockId\":)\\d+", "$1" + recLockId);
                }

                // Attachments are uploaded after checkout and before the form body, with no
                // per-attachment notifications.
                for (PendingAttachment attachment : pendingForm.getPendingAttachments()) {
                    handleAttachAction(attachment, pendingForm.getFormInfo(), false);
                }
            } else {
                // Checkout failed on every attempt, so the body is never posted and
                // server_response stays null.
                success = false;
            }
        }

        if (success) {
            // Turns the first "isGridTrans":false into true just before posting; bodies without
            // that text are sent unchanged.
            pendingForm.body = pendingForm.body.replaceFirst("(\"isGridTrans\":)false", "$1true");
            // The stored request parameters are sent verbatim through SavedParams rather than
            // rebuilt.
            server_response = NetInteract.getInstanceCopy().requestTmtrackText(new SavedParams(pendingForm.requestParams), pendingForm.body, NetInteract.AuthType.SSO);
        }

        ItemElement submittedItem = new ItemElement("", 0);
        JsonAnswerException submittedError = null;
        // A null response covers three cases: a network failure, a skipped submit after unresolved
        // values, or a failed checkout. Unresolved values take priority for the message.
        if (server_response == null) {
            success = false;
            submittedError = new JsonAnswerException("Network error", "Network problem occurred", "");
            if (unfoundValues.size() > 0) {
                submittedError = new JsonAnswerException("", "Some values were not found", "");
            }
        } else {
            // The server may still reject the submit; a null result means no error was reported.
            submittedError = new JsonFormParser().parseSubmitAnswer(server_response);
            if (errors == null) {
                // Error JSON from unresolved values takes precedence over the server's text.
                errors = server_response;
            }
        }

        if (submittedError == null) {
            // Even with no error the answer has to name the created item; otherwise the response
            // is treated as a failure.
            submittedItem = new JsonFormParser().parseSubmittedItem(server_response);
            if (submittedItem == null) {
                Log.e("Offline", "Unexpected response: " + server_response);
                submittedError = new JsonAnswerException("Network error", "Unexpected response from server", "");
            }
        }

        Intent intent;
        if (submittedError != null) {
            success = false;
            // Tapping a failure opens the app with the stored item, form, errors and queue id, so
            // the user can correct and resend it.
            intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra("item", pendingForm.extendedBody);
            intent.putExtra("form", pendingForm.formJson);
            intent.putExtra("errors", errors);
            intent.putExtra("pendingFormId", pendingForm._id);

            notificationBuilder.setContentText(submittedError.getMessage())
                    .setSmallIcon(R.drawable.ic_error_outline_white_24dp);
            // Releases the checkout lock so the item is not left locked on the server after a
            // failed submit.
            if (recLockId > 0) {
                RequestParams params = NetInteract.getInitialJsonPageParams().setParameter("command", "unlockitem");
                String body = JsonFormParser.prepareUnlockJSON(pendingForm.projectId, pendingForm.tableId, pendingForm.recordId, recLockId);
                NetInteract.getInstance().requestTmtrackText(params, body, NetInteract.AuthType.SSO);
            }
        } else {
            // On success the notification opens the submitted item's external URL.
            String url = submittedItem.generateExternalURL();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            notificationBuilder.setContentText(getContext().getString(R.string.submitted))
                    .setSmallIcon(R.drawable.ic_check);
        }

        // The form id as request code keeps each form's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT refreshes the extras on a retry.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), pendingForm._id.intValue(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setProgress(0, 0, false);

        // On failure the form stays queued with rawError set for display; on success it is removed
        // from the queue.
        if (success) {
            DelayedSubmitReceiver.removePendingSubmit(pendingForm);
        } else {
            pendingForm.rawError = errors;
            pendingForm.updateSyncState(PendingForm.SyncState.ERROR);
        }
        notificationManager.notify(pendingForm._id.intValue(), notificationBuilder.build());
    }

    /**
     * Only for forms marked incomplete: looks up each placeholder selection on the server and
     * replaces it with the real option. It returns (name, display) pairs for fields it could not
     * resolve, and the list is empty for complete forms.
     */
    private List<Pair<String, String>> searchMissingValues(PendingForm pendingForm) {
        List<Pair<String, String>> notFound = new ArrayList<>();
        if (pendingForm.isIncomplete) {
            JsonFormParser parser = new JsonStoredFormParser(pendingForm.extendedBody);
            try {
                ArrayList<FormItem> items = parser.parseForm(pendingForm.formJson);
                // Collects the fields whose value still holds a ValueToSearch placeholder.
                ArrayList<FormItem> itemsWithValue = Container.findFormItems(items, ValueToSearch.getMatcher());
                // Masters are resolved first because getSelectionsParams builds the dependent
                // field's search from the other items' current values.
                sortDependentFields(itemsWithValue);
                FormInfo formInfo = pendingForm.getFormInfo();
                NetInteract netInteract = NetInteract.getInstanceCopy();
                for (FormItem formItem : itemsWithValue) {
                    FieldValue value = ((SelectionField) formItem).getValue();
                    boolean found = true;
                    if (value instanceof SingleSelectionFieldValue) {
                        FieldValue foundValue = searchValue(items, formInfo, netInteract, formItem, value);
                        if (foundValue != null) {
                            ((SelectionField) formItem).setValue(foundValue);
                        } else {
                            found = false;
                        }
                    } else if (value instanceof MultiSelectionFieldValue) {
                        // Each placeholder in a multi-selection is swapped for its match by
                        // toggling the placeholder off and the found value on.
                        for (FieldValue valueItem : ((MultiSelectionFieldValue) value).getSelectedValues()) {
                            if (valueItem instanceof ValueToSearch) {
                                FieldValue foundValue = searchValue(items, formInfo, netInteract, formItem, valueItem);
                                if (foundValue != null) {
                                    ((MultiSelectionFieldValue) value).toggleItem(valueItem);
                                    ((MultiSelectionFieldValue) value).toggleItem(foundValue);
                                } else {
                                    found = false;
                                }
                            }
                        }
                    } else {
                        // Any other value type cannot be searched and is reported as not found.
                        found = false;
                    }

                    if (!found) {
                        notFound.add(new Pair<>(formItem.getName(), formItem.getDisplay()));
                    }
                }
                // The whole tree is serialised again, even when some fields stayed unresolved, so
                // resolved values are still written back.
                Container container = new Container("base");
                container.items = items;
                pendingForm.body = parser.prepareSubmitJSON(container);
                pendingForm.extendedBody = parser.prepareSubmitJSON(container, true);
            } catch (JsonAnswerException e) {
                Log.e("offlinesearch", "", e);
                // The placeholders could not be looked up, so the form must not be submitted.
                notFound.add(new Pair<>("", e.getMessage()));
            }
        }

        return notFound;
    }

    // Moves master fields ahead of the fields that depend on them
    private void sortDependentFields(@NonNull ArrayList<FormItem> itemsWithValue) {
        for (int i = 0; i < itemsWithValue.size(); i++) {
            SelectionField field = (SelectionField) itemsWithValue.get(i);
            int masterField = field.getMasterFieldId();
            if (masterField != 0) {
                for (int j = i + 1; j < itemsWithValue.size(); j++) {
                    SelectionField possibleMaster = (SelectionField) itemsWithValue.get(j);
                    if (possibleMaster.getFieldId() == masterField) {
                        itemsWithValue.remove(j);
                        itemsWithValue.add(i, possibleMaster);
                        i--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Searches the field's options by the placeholder's name and accepts only one clear match.
     * That is either two results with an empty first option (the blank entry plus one hit), or one
     * real result with a nonzero id that is not the over-250 marker. Any other result, such as
     * three options, returns null.
     */
    private FieldValue searchValue(ArrayList<FormItem> items, FormInfo formInfo, NetInteract netInteract, FormItem formItem, FieldValue value) {
        FieldValue foundValue = null;
        String valueName = value.getName();
        SelectionField selectionField = (SelectionField) formItem;
        RequestParams searchParams = selectionField.getSelectionsParams(formInfo, items)
                .setParameter("keywords", valueName);
        String search_response = netInteract.requestTmtrackText(searchParams, NetInteract.AuthType.SSO);
        // Results are keyed by field id, so only this field's options are read.
        ArrayList<FieldValue> options = (ArrayList) JsonFormParser.parseSearchResults(search_response).get(selectionField.getFieldId());
        if (options != null && options.size() == 2 && options.get(0).isEmpty()) {
            foundValue = options.get(1);
        } else if (options != null && options.size() == 1) {
            if (!((SingleSelectionFieldValue) options.get(0)).isMoreThan250() &&
                    ((SingleSelectionFieldValue) options.get(0)).getId() != 0) {
                foundValue = options.get(0);
            }
        }
        return foundValue;
    }

    private void handleAttachAction(@NonNull PendingAttachment pendingAttachment, @NonNull FormInfo formInfo, boolean notified) {
        // Skipped only when the attachment is already uploaded, is not tied to a field, and the
        // form is not a submit form.
        if (    (pendingAttachment.state != PendingAttachment.State.UPLOADED) ||
                (pendingAttachment.fieldId != 0) ||
                formInfo.isSubmit()
        ) {
            Attachment attachment = pendingAttachment.getAttachment();
            NotificationManager notificationManager = null;
            NotificationCompat.Builder notificationBuilder = null;
            // Only attachment-only forms pass true; uploads done during a form submit show no
            // notifications.
            if (notified) {
                notificationManager = NotificationUtils.getManager(getContext());
                notificationBuilder = NotificationUtils.builder(getContext(), "channel_offline");
                notificationBuilder.setContentTitle(attachment.getTitle())
                        .setContentText(getString(R.string.uploading))
                        .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                        .setProgress(0, 0, true);

                // Keyed by the attachment's id, so the final result replaces this progress notice.
                notificationManager.notify(pendingAttachment._id.intValue(), notificationBuilder.build());
            }

            AttachmentManager.AttachmentInfo attachmentInfo = pendingAttachment.getInfo(attachment);
            boolean success = getAttachmentManager(formInfo).doAttach(attachmentInfo);
            Log.d("offlineattach", "" + success);
            // Read by onHandleIntent once the call returns, to decide whether the attachment-only
            // form is complete.
            attachSucceeded = success;
            if (success) {
                pendingAttachment.onUploaded(formInfo);

                if (notified) {
                    // Tapping the success notice opens the record the file was attached to.
                    String url = ItemElement.generateExternalURL(formInfo.getRecordId(), formInfo.getTableId());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setContentText(getContext().getString(R.string.uploaded))
                            .setSmallIcon(R.drawable.ic_check);
                }
            } else if (notified) {
                notificationBuilder.setSmallIcon(R.drawable.ic_error_outline_white_24dp)
                        .setContentText(getContext().getString(R.string.failed));
            }

            if (notified) {
                notificationBuilder.setProgress(0, 0, false);
                notificationManager.notify(pendingAttachment._id.intValue(), notificationBuilder.build());
            }
        }
    }

    /**
     * Builds {"results":[{"error":{"msg","type":"result","errorfields":[{"dbName","msg"}]}}]} with
     * one errorfields entry per unresolved field. It returns null if JSON building fails, and the
     * server response then becomes the error text.
     */
    private String prepareUnfoundValuesError(@NonNull List<Pair<String, String>> unfoundValues) {
        try {
            JSONObject errorObj = new JSONObject();
            errorObj.put("msg", "Some values were not found");
            errorObj.put("type", "result");
            JSONArray fields = new JSONArray();
            for (Pair<String, String> item : unfoundValues) {
                JSONObject fieldObj = new JSONObject();
                fieldObj.put("dbName", item.first);
                fieldObj.put("msg", "'" + item.second + "' has not found values");
                fields.put(fieldObj);
            }
            errorObj.put("errorfields", fields);

            JSONObject objErr = new JSONObject();
            objErr.put("error", errorObj);
            JSONArray resultsArray = new JSONArray().put(objErr);

            JSONObject results = new JSONObject();
            results.put("results", resultsArray);
            return results.toString();
        } catch (JSONException e) {
            Log.e("offlineattach", "prepareUnfoundValuesError", e);
            return null;
        }
    }

    /**
     * Each call raises the reference count by one, so it must be matched by one release.
     */
    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized so that concurrent first calls create a single shared lock.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }
        return (lockStatic);
    }

    private Context getContext() {
        return this;
    }

    // Request parameters restored from their stored, already formatted form
    private class SavedParams extends RequestParams {
        String params;

        public SavedParams(@NonNull String params) {
            this.params = params;

        }

        @Override
        public String format() {
            return params;
        }
    }
}
