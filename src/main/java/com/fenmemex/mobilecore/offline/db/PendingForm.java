/*
 * A form submission saved for later sync, holding the request body, form JSON, saved control
 * values and ids parsed from the body. Sync state changes are saved and then announced on URI with
 * the row id. prepareBundle rebuilds the extras needed to reopen the form and marks it as the one
 * being edited. endEditing clears that mark and schedules the delayed submit. Removing a form also
 * removes its pending attachments.
 */
package com.fenmemex.mobilecore.offline.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.AttachmentManager;
import com.fenmemex.mobilecore.form.FormInfo;
import com.fenmemex.mobilecore.form.containers.Container;
import com.fenmemex.mobilecore.offline.DelayedSubmitReceiver;
import com.fenmemex.mobilecore.offline.sync.SyncUtils;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class PendingForm extends CupboardObject {

	public static enum SyncState {WAITING, IN_PROGRESS, ERROR};

	public static final Uri URI = Uri.parse("content://" + SyncUtils.getContentAuthority() + "/pending");

	public String title;
	public String requestParams;
	public String body;
	public String formJson;
	public String controlValues;
	public int projectId;
	public int tableId;
	public int recordId;
	public int transId;
	public String extendedBody;
	public String checkoutURL = null;
	public String rawError;
	public String transitionName;
	public boolean isIncomplete = false;
    public SyncState syncState;

    public OfflineItem item;

	/**
	 * Shared by all instances, so only one form at a time counts as being edited.
	 */
	private static Long currentlyEditingId = null;

	public PendingForm() {}

	/**
	 * Takes its ids from FormInfo instead of parsing a body, and uses the given id as the row id.
	 */
	public PendingForm(Long id, FormInfo data) {
		_id = id;
		projectId = data.getProjectId();
		tableId = data.getTableId();
		recordId = data.getRecordId();
		transId = data.getTransId();
        syncState = SyncState.WAITING;
    }

	public PendingForm(String title, String requestParams, String body, String formJson, String extendedBody) {
		this.title = title;
		this.requestParams = requestParams;
		this.body = body;
		this.formJson = formJson;
        // The parser returns the ids in the order project, table, record, transition.
        int[] ids = JsonFormParser.parseProjectTableAndRecordIds(body);
        projectId = ids[0];
        tableId = ids[1];
        recordId = ids[2];
        transId = ids[3];
		this.extendedBody = extendedBody;
        syncState = SyncState.WAITING;
    }

    public void setCheckoutURL(String checkoutURL) {
        this.checkoutURL = checkoutURL;
    }

    public void setItem(OfflineItem item) {
        this.item = item;
    }

    /**
     * Builds the notification URI here because PendingForm keeps the base null URI, so
     * notifyChange would send nothing.
     */
    public void updateSyncState(SyncState syncState) {
        this.syncState = syncState;
        SQLiteDatabase db = CupboardDBHelper.getWritableDBInstance();
        CupboardFactory.cupboard().withDatabase(db).put(this);
        Uri notificationUri = URI.buildUpon().appendQueryParameter("id", "" + _id).build();
        RunningApp.getContext().getContentResolver().notifyChange(notificationUri, null);
    }

    public PendingForm refresh() {
        SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();
        return RetryKt.safeGet(CupboardFactory.cupboard().withDatabase(db).query(PendingForm.class).byId(_id), PendingForm.class);
    }

    /**
     * The form row is deleted first. Attachments are then found by this _id and each is removed
     * through its no-argument remove, which also deletes its file.
     */
    @Override
    public void remove(SQLiteDatabase db) {
        super.remove(db);
        List<PendingAttachment> attachments = getPendingAttachments();
        for (PendingAttachment attachment : attachments) {
            attachment.remove();
        }
    }

    public List<PendingAttachment> getPendingAttachments() {
        return PendingAttachment.withForm(CupboardDBHelper.getReadable(), _id).list();
    }

	/**
	 * A form without a body holds only attachment changes.
	 */
	public boolean isAttachmentsOnlyForm() {
		return body == null;
	}

    public static Bundle prepareBundle(long pendingFormId) {
        SQLiteDatabase db = CupboardDBHelper.getReadableDBInstance();
        PendingForm pendingForm = CupboardFactory.cupboard()
            .withDatabase(db)
            .query(PendingForm.class)
            .byId(pendingFormId).get();
        // An unknown id yields an empty Bundle rather than null.
        return pendingForm != null ? pendingForm.prepareBundle() : new Bundle();
    }

	public Bundle prepareBundle() {

        // Marks this form as being edited before building the extras, so isEditing is true for it
        // from now on.
        startEditing();

		Bundle extras = new Bundle();
		extras.putString("title", transitionName + " " + title);
		if (extendedBody != null)
			extras.putString("item", extendedBody);
		extras.putString("errors", rawError);
		// Only forms whose sync failed open in online mode; WAITING and IN_PROGRESS open offline.
		extras.putBoolean("offline", syncState != SyncState.ERROR);
		extras.putLong("pendingFormId", _id);
		extras.putString("url", checkoutURL);
		extras.putString("form", formJson);

		extras.putInt("projectId", projectId);
		extras.putInt("tableId", tableId);
		extras.putInt("transId", transId);
		extras.putInt("recordId", recordId);

		extras.putBoolean("attachmentWasAdded", PendingAttachment.hasPendingFileAttachments(_id));
		extras.putBoolean("urlWasAdded", PendingAttachment.hasPendingUrlAttachments(_id));
		extras.putBoolean("noteWasAdded", PendingAttachment.hasPendingNotes(_id));

		return extras;

	}

    public static PendingForm loadMinData(long formId) {
        // Loads only what setSavedControlValues needs and skips the large JSON columns.
        String[] fields = {"_id", "body", "controlValues"};
        return load(formId, fields);
    }

    public static PendingForm load(long formId, String... fields) {
        return CupboardDBHelper.getReadable().query(PendingForm.class).byId(formId)
                .withProjection(fields).get();
    }

    public static void setSavedControlValues(long pendingFormId, Container container) {
        // -1 means there is no saved form, so nothing is restored.
        if (pendingFormId != -1) {
            PendingForm pendingForm = loadMinData(pendingFormId);
            if (pendingForm != null) {
                JsonFormParser.setControlValues(pendingForm.controlValues, container);
            }
        }
    }

	public FormInfo getFormInfo() {
		// The lock id and submit flag are parsed from the stored body each time.
		return new FormInfo(projectId, tableId, recordId, transId, getLockId(), isSubmit());
	}

    private int getLockId() {
        return JsonFormParser.parseLockId(body);
    }

	private boolean isSubmit() {
		return JsonFormParser.parseIsSubmit(body);
	}

	public List<AttachmentManager.AttachmentInfo> getAttachmentsToReUpload() {
		// A submit re-uploads every attachment of the form; a plain save re-uploads only field
		// attachments.
		List<PendingAttachment> pending = isSubmit() ? getPendingAttachments()
			: PendingAttachment.getFieldAttachments(_id);
		List<AttachmentManager.AttachmentInfo> infos = new ArrayList<AttachmentManager.AttachmentInfo>();
		for (PendingAttachment attachment : pending) {
			Attachment att = attachment.getOnlineAttachment();
			infos.add(attachment.getInfo(att));
		}
		return infos;
	}

	public boolean isEditing() {
		return currentlyEditingId != null
				&& _id.equals(currentlyEditingId);
	}

	private void startEditing() {
		currentlyEditingId = _id;
	}

	/**
	 * Schedules the delayed submit only if a form was marked, so repeated calls schedule once.
	 */
	public static void endEditing() {
        if (currentlyEditingId != null) {
            currentlyEditingId = null;
            DelayedSubmitReceiver.scheduleSavedFormSubmit();
        }
	}

	public static List<PendingForm> list(SQLiteDatabase db) {
		return RetryKt.safeList(CupboardFactory.cupboard().withDatabase(db).query(PendingForm.class), PendingForm.class);
	}
}
