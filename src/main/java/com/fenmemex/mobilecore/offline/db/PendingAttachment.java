/*
 * A user action on an attachment (add, and so on) that is held until the form syncs, together with
 * an optional local copy of the file. copyData fills it from an Attachment, and getAttachment or
 * getOnlineAttachment turns it back into a displayable Attachment. storeFile copies the file into
 * a per-attachment folder under the app's files dir and records its provider URI. remove deletes
 * both the row and that file. The static query helpers select by owning form, action, type and
 * fieldId.
 */
package com.fenmemex.mobilecore.offline.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.FileDownloader;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.Attachment.MenuAction;
import com.fenmemex.mobilecore.form.Attachment.Type;
import com.fenmemex.mobilecore.form.AttachmentManager;
import com.fenmemex.mobilecore.form.FieldAttachment;
import com.fenmemex.mobilecore.form.FormInfo;
import com.fenmemex.mobilecore.form.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.qbusict.cupboard.DatabaseCompartment;

import okhttp3.internal.Util;

public class PendingAttachment extends CupboardObject {

    private static final String TAG = "PendingAttachment";

    public static enum State {
		PENDING,
		UPLOADED ;
	};

	public PendingForm pendingForm;
	/**
	 * 0 marks an attachment on the whole form, and a positive value ties it to a field.
	 */
	public int fieldId;
	public String url;
	public String filename;
	/**
	 * The attachment's own id copied from Attachment, separate from the row id _id.
	 */
	public int id;
	public String title;
	public boolean showImage = false;
	public boolean unrestricted = false;
	public Type type;
	public MenuAction action;
	public State state = State.PENDING;
	public String fileUrl;
	/**
	 * Folder name for the stored file. It is set lazily by getFolderName and must be saved with
	 * the row so the file can be found again.
	 */
	public String timeStamp;

	public PendingAttachment() {}

	public PendingAttachment(MenuAction action, String fileUrl) {
		this.action = action;
		this.fileUrl = fileUrl;
	}

	public void copyData(Attachment att) {
		id = att.id;
		title = att.title;
		filename = att.filename;
		showImage = att.showImage;
		unrestricted = att.unrestricted;
		type = att.type;
		// Notes keep their text in url rather than a link.
		if (type == Type.NOTE) url = att.getText();
		else url = att.getUrl();
	}

	public Attachment getAttachment() {
		Attachment att;
		if (type == Type.NOTE) att = new Note(id, url);
		else {
			// Non-note attachments become a FieldAttachment only when fieldId is non-zero.
			if (fieldId == 0) att = new Attachment(id, type);
			else att = new FieldAttachment(id, type, fieldId);
			if (url != null) att.setUrl(url);
		}
		att.title = title;
		att.filename = filename;
		att.showImage = showImage;
		att.unrestricted = unrestricted;
		att.showOpenOptions = false;
		// A local copy, once stored, is preferred as the image source over the remote url.
		if (TextUtils.isEmpty(fileUrl)) {
			att.setImageUrl(url);
		}
		else {
			att.setImageUrl(fileUrl);
		}
		// The action name is shown in the date slot to mark the attachment as not yet synced.
		att.date = "Waiting for sync ( " + action + " )";
		att.pendingId = _id;
		att.author = NetInteract.getInstance().getFullUserName();
		att.setCanEdit(true);
		att.setCanDelete(true);
		return att;
	}

	/**
	 * Same as getAttachment but without the pending marks: pendingId is 0, there is no waiting
	 * date, and open options are shown again.
	 */
	public Attachment getOnlineAttachment() {
		Attachment attachment = getAttachment();
		attachment.pendingId = 0L;
		attachment.date = null;
		attachment.showOpenOptions = true;
		return attachment;
	}

	public long store() {
		return CupboardDBHelper.getWritable().put(this);
	}

    @Override
    public void remove(SQLiteDatabase db) {
        super.remove(db);
        deleteFile();
    }

	/**
	 * Returns silently when there is no stream or the folder cannot be created. On an IOException
	 * the error is only logged, and neither fileUrl nor the row changes.
	 */
	public void storeFile(FileInputStream in) {
		File dir = getFileDirectory();
		if (in == null || (!dir.exists() && !dir.mkdirs())) return;
		File file = new File(dir, filename);
		FileChannel outChannel = null;
		FileChannel inChannel = null;
		try {
			outChannel = new FileOutputStream(file).getChannel();
			inChannel = in.getChannel();
			// Copies the whole input, from position 0 to its size, into the new file.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
			inChannel.close();
			outChannel.close();
			Uri uri = FileDownloader.getFileProviderUri(RunningApp.getContext(), file);
			// The row is saved only after the copy succeeds, so fileUrl never points at a partial
			// write.
			fileUrl = uri.toString();
			store();
		}
		catch (IOException e) {
			Log.d(TAG, "storeFile", e);
		}
		finally {
			// Closes the streams again in case an exception skipped the explicit close calls.
			Util.closeQuietly(in);
			Util.closeQuietly(outChannel);
		}
	}

	public void deleteFile() {
		if (fileUrl != null) {
			Uri fileUri = Uri.parse(fileUrl);
			File file = new File(fileUri.toString());
			// If no plain file is deleted, the URI is treated as a content URI and deleted through
			// the resolver, where a SecurityException is only logged.
			if (!file.delete()) {
				// might be a content provider uri
				try {
					//noinspection ConstantConditions
					RunningApp.getContext().getContentResolver().delete(fileUri, null,
							null);
				}
				catch (SecurityException se) {
					Log.e(TAG, "deleteFile", se);
				}
			}
			File directory = getFileDirectory();
			// File.delete removes a directory only when it is empty.
			directory.delete();
		}
	}

	private File getFileDirectory() {
		String path = RunningApp.getContext().getFilesDir().getPath() + "/pendingAttachments/"
				+ getFolderName();
		return new File(path);
	}

	public String getFolderName() {
		if (timeStamp == null) {
			// The first call fixes the name in yyyyMMdd_HHmmss form, and later calls reuse it so
			// the folder stays the same.
			timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		}
		return timeStamp;
	}

	public static DatabaseCompartment.QueryBuilder<PendingAttachment> withNoForm(DatabaseCompartment db) {
        return withForm(db, null);
    }

	public static DatabaseCompartment.QueryBuilder<PendingAttachment> withForm(DatabaseCompartment db,
			Long formId) {
		// A null formId selects attachments with no form, e.g. formId 42 gives "pendingForm = 42".
		String selection = (formId == null) ? "pendingForm IS NULL" : "pendingForm = " + formId;
		return db.query(PendingAttachment.class).withSelection(selection);
	}

    public static DatabaseCompartment.QueryBuilder<PendingAttachment> withType(
            DatabaseCompartment.QueryBuilder<PendingAttachment> builder, Attachment.Type type) {
        return builder.withSelection("type = ?", type.toString());
    }

	public static boolean hasPendingFileAttachments(Long formId) {
		return hasPendingAttachments(formId, MenuAction.ADD, Type.FILE);
	}

	public static boolean hasPendingUrlAttachments(Long formId) {
		return hasPendingAttachments(formId, MenuAction.ADD, Type.LINK);
	}

    public static boolean hasPendingNotes(Long formId) {
        return hasPendingAttachments(formId, MenuAction.ADD, Type.NOTE);
    }

	/**
	 * Only form-level attachments (fieldId 0) are counted; field attachments are ignored.
	 */
	public static boolean hasPendingAttachments(Long formId, MenuAction action, Type type) {
		return CupboardDBHelper.getReadable()
				.query(PendingAttachment.class)
				.withSelection("pendingForm = ? AND action = ? AND type = ? AND fieldId = 0",
						formId + "", action.toString(), type.toString())
				.get() != null;
	}

	public static List<PendingAttachment> getFieldAttachments(Long formId) {
		return CupboardDBHelper.getReadable().query(PendingAttachment.class)
				.withSelection("pendingForm = ? AND fieldId > 0", formId + "")
				.list();
	}

	@Override
	public int hashCode() {
		// Depends only on _id, so every unsaved attachment hashes alike ("PendingAttachmentnull").
		return ("PendingAttachment" + _id).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PendingAttachment)) return false;
		PendingAttachment oo = (PendingAttachment)o;
		return (oo._id != null && oo._id.equals(_id));
	}

	/**
	 * When info.isState() is true the row and file are removed; otherwise the attachment is kept
	 * and marked UPLOADED.
	 */
	public void onUploaded(FormInfo info) {
		if (info.isState()) remove();
		else {
			state = State.UPLOADED;
			store();
		}
	}

    public AttachmentManager.AttachmentInfo getInfo(Attachment att) {
        Uri fileUri = fileUrl != null ? Uri.parse(fileUrl) : null;
        return new AttachmentManager.AttachmentInfo(att, fieldId, action, fileUri);
    }
}
