/*
 * Static helpers that keep offline form submissions in the local database and control when they
 * are sent. saveFormForDelayedSubmit upserts a PendingForm, reusing the row and some fields of an
 * earlier pending save for the same record and linking attachments, and records the saved id in
 * lastSavedFormId so removeLastPendingSubmit can undo it. submit starts the submit service only
 * while a network is connected, and scheduleSavedFormSubmit also schedules the background job when
 * automatic outbox sync is on. The remove methods delete pending forms and cancel the job once
 * none are left.
 */
package com.fenmemex.mobilecore.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.fenmemex.mobilecore.OfflineAttachmentManager;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.form.AttachmentManager;
import com.fenmemex.mobilecore.form.FormSaver;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.PendingAttachment;
import com.fenmemex.mobilecore.offline.db.PendingForm;

import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class DelayedSubmitReceiver {

    /**
     * Row id from the last put in saveFormForDelayedSubmit; it is static, so each later save
     * replaces the id that removeLastPendingSubmit deletes.
     */
    private static long lastSavedFormId;

    public static void submit(Context context) {
        if (!isNetworkConnected(context)) {
            return;
        }

        DelayedSubmitService.startSubmit(context);
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            Log.e("DelayedSubmitReceiver", "context is null");
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return !(activeNetwork == null || !activeNetwork.isConnected());
    }

    public static void saveFormForDelayedSubmit(PendingForm pendingForm, boolean isDelete, String url, AttachmentManager attachmentManager) {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        pendingForm.setCheckoutURL(url);
        // A new, non-delete save takes the id of an existing pending form for the same project,
        // table and record, so the put below overwrites that row instead of adding another.
        if (pendingForm._id == null && !isDelete) {
            PendingForm oldForm = FormSaver.getPendingTransition(pendingForm.projectId, pendingForm.tableId, pendingForm.recordId);
            if (oldForm != null) {
                pendingForm._id = oldForm._id;
            }
        }
        // A save onto an existing row keeps that row's transition name and item link, and drops
        // the new body and extended body when the old row was attachments-only.
        if(pendingForm._id != null) {
            PendingForm oldForm = cupboard().withDatabase(db)
                    .query(PendingForm.class)
                    .byId(pendingForm._id)
                    .withProjection("transitionName", "item", "body")
                    .get();
            if(oldForm != null){
                pendingForm.transitionName = oldForm.transitionName;
                pendingForm.item = oldForm.item;
                if(oldForm.isAttachmentsOnlyForm()){
                    pendingForm.body = null;
                    pendingForm.extendedBody = null;
                }
            }
        }

        if (!isDelete) {
            // For non-delete saves, links the form to the offline item stored under this record's
            // state-form url, replacing the item copied above when one is found.
            String stateFormUrl = UrlConstructor.getStateFormUrl(pendingForm.tableId, pendingForm.recordId);
            OfflineItem item = cupboard().withDatabase(db)
                    .query(OfflineItem.class)
                    .withSelection("url = ?", stateFormUrl).get();
            if (item != null) {
                pendingForm.item = item;
            }
        }
        // put inserts or updates the row and returns its id, kept for removeLastPendingSubmit.
        lastSavedFormId = cupboard().withDatabase(db)
                .put(pendingForm);
        if(attachmentManager != null && attachmentManager instanceof OfflineAttachmentManager){
            ((OfflineAttachmentManager) attachmentManager).linkPendingAttachmentsToTheForm(pendingForm);
        }
        //if we don't have pending attachments and it's attachment only form we have to delete attachment only form
        if(pendingForm.isAttachmentsOnlyForm() && pendingForm.getPendingAttachments().isEmpty()){
            cupboard().withDatabase(db).delete(pendingForm);
        }
    }

    public static List<PendingForm> getPendingForms() {
        return PendingForm.list(CupboardDBHelper.getReadableDBInstance());
    }

    /** Cleans up the manager's pending attachments and schedules a submit if any pending attachment remains */
    public static void cleanUpPendingAttachments(AttachmentManager attachmentManager) {
        if(attachmentManager != null && attachmentManager instanceof OfflineAttachmentManager){
            ((OfflineAttachmentManager)attachmentManager).cleanUpPendingAttachments();
        }
        PendingAttachment pendingAttachment = CupboardDBHelper.getReadable().query(PendingAttachment.class).get();
        if (pendingAttachment != null) {
            // we DO have pendingAttachments, that needs to be synced (scheduling it)
            scheduleSavedFormSubmit();
        }
    }

    public static boolean hasUnboundPendingAttachments() {
        // True when at least one pending attachment has no form linked to it.
        PendingAttachment pendingAttachment = PendingAttachment.withNoForm(CupboardDBHelper.getReadable()).get();
        return pendingAttachment != null;
    }

    public static void scheduleSavedFormSubmit() {
        // The preference defaults to on, so both steps below run unless the user turned it off.
        if (!syncOutboxAutomatically()) {
            return;
        }
        // Tries an immediate submit, which only starts with a network, and also schedules the
        // background job.
        submit(RunningApp.getContext());
        OfflineJobService.scheduleJob(RunningApp.getContext());
    }

    private static boolean syncOutboxAutomatically() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext());
        return sharedPref.getBoolean("sync_outbox_automatically", true);
    }

    public static boolean isPending(String body) {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        // Matches the exact body text of a stored pending form.
        return cupboard().withDatabase(db).query(PendingForm.class)
                .withSelection("body = ?", body).get() != null;

    }

    public static boolean isPending() {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        return isPending(db);
    }

    public static boolean isPending(SQLiteDatabase db) {
        // Only the id column is read, since the query just checks whether any pending form exists.
        return cupboard().withDatabase(db).query(PendingForm.class)
                .withProjection("_id")
                .get() != null;
    }

    public static String getCurrentTitle() {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        // Returns the title of the first row the query yields, or an empty string when no form is
        // pending.
        PendingForm f = cupboard().withDatabase(db).query(PendingForm.class)
                .withProjection("title")
                .get();
        if (f != null) {
            return f.title;
        } else {
            return "";
        }
    }

    public static void enableReceiver() {
        // The job is scheduled only when at least one form is waiting.
        if (isPending()) {
            OfflineJobService.scheduleJob(RunningApp.getContext());
        }
    }

    public static void disableReceiver() {
        OfflineJobService.finishOrCancel(RunningApp.getContext());
    }

    public static void removeLastPendingSubmit() {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        // Deletes the most recently saved form by its remembered id, then cancels the job once
        // nothing is pending.
        cupboard().withDatabase(db).delete(PendingForm.class, lastSavedFormId);
        if(!isPending(db)) {
            disableReceiver();
        }
    }

    public static void removePendingSubmit(long id) {
        PendingForm form = CupboardDBHelper.getReadable().get(PendingForm.class, id);
        if (form != null) {
            removePendingSubmit(form);
        }
    }

    public static void removePendingSubmit(PendingForm form) {
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        form.remove(db);
        if(!isPending(db)) {
            disableReceiver();
        }
        // Observers of PendingForm.URI are notified so they can reload after the removal.
        RunningApp.getContext().getContentResolver().notifyChange(PendingForm.URI, null);
        // If the form was linked to an offline item that still exists, that item is refreshed
        // after the form is gone.
        if (form.item != null) {
            OfflineItem item = cupboard().withDatabase(db).get(form.item);
            if (item != null) {
                FormSaver.refreshItem(item);
            }
        }
    }

    public static void removeAllPendingSubmits() {
        // The job is cancelled first, then every pending form row is deleted with a null where
        // clause.
        disableReceiver();
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        cupboard().withDatabase(db).delete(PendingForm.class, null, new String[0]);
    }

}
