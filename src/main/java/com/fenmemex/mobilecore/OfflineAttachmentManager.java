/*
 * Lets attachments be added, cancelled, listed and opened while offline, keeping pending changes
 * as PendingAttachment rows in the Cupboard database. For a state form, each upload is linked at
 * once to one PendingForm, which is created on first need from the cached OfflineItem. For other
 * forms, rows stay unlinked until linkPendingAttachmentsToTheForm attaches them or
 * cleanUpPendingAttachments deletes them, and cancellations wait in cancelList. Lists parsed from
 * the form are merged with the pending rows and pointed at local files. Opening or playing a file
 * or item uses the saved offline copy, and OnClickDownloader offers a background download when
 * there is none.
 */
package com.fenmemex.mobilecore;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RetryableAsyncTask;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.client.UrlParser;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.AttachmentManager;
import com.fenmemex.mobilecore.form.FieldAttachment;
import com.fenmemex.mobilecore.form.FormInfo;
import com.fenmemex.mobilecore.form.FormSaver;
import com.fenmemex.mobilecore.form.Note;
import com.fenmemex.mobilecore.form.StateFormFragment;
import com.fenmemex.mobilecore.form.controls.FormBehaviour;
import com.fenmemex.mobilecore.form.fields.AttachmentField;
import com.fenmemex.mobilecore.form.fields.AttachmentFieldValue;
import com.fenmemex.mobilecore.form.recording.AudioPlayerDialog;
import com.fenmemex.mobilecore.offline.StoredNetInteract;
import com.fenmemex.mobilecore.offline.db.CupboardDBHelper;
import com.fenmemex.mobilecore.offline.db.OfflineItem;
import com.fenmemex.mobilecore.offline.db.PendingAttachment;
import com.fenmemex.mobilecore.offline.db.PendingForm;
import com.fenmemex.mobilecore.offline.db.SavedAttachmentFile;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.DatabaseCompartment;

public class OfflineAttachmentManager extends AttachmentManager {
    /**
     * Form that the pending attachments of a state form are linked to. Its _id stays null until
     * linkAttachmentToPendingForm first stores it.
     */
    private PendingForm pendingForm;
    /**
     * Attachments cancelled on a non-state form. They are kept out of getPendingAttachments and
     * are only deleted from the database when linkPendingAttachmentsToTheForm runs.
     */
    private ArrayList<PendingAttachment> cancelList = new ArrayList<>();

    public OfflineAttachmentManager(FormInfo formInfo, long pendingFormId) {
		super(formInfo);
        // An id of zero or less means no pending form is stored yet, so _id starts null and the
        // row is created later.
        pendingForm = new PendingForm(pendingFormId <= 0 ? null : pendingFormId, formInfo);
    }

    @Override
    public boolean upload(AttachmentInfo attachmentInfo) {
        final String path = attachmentInfo.getSelectedFile() == null ? null : attachmentInfo.getSelectedFile().toString();

        // Reuses the stored row when the attachment already has a pendingId, so repeated actions
        // on one attachment update a single row instead of adding another.
        PendingAttachment pa = CupboardDBHelper.getReadable().query(PendingAttachment.class).byId(attachmentInfo.getAttachment().pendingId).get();
        if (pa == null) {
            pa = new PendingAttachment(attachmentInfo.getAction(), path);
            pa.copyData(attachmentInfo.getAttachment());
            pa.fieldId = attachmentInfo.getFieldId();
        }
        // Copies the chosen file into local storage only when one was selected; a null path means
        // the action carries no new file.
        if (path != null)
            pa.storeFile((FileInputStream) attachmentInfo.openInputStream());
        // On a state form the row is linked to the pending form right away, which also stores it,
        // before the cancel branch below may remove it again.
        if (formInfo.isState())
            linkAttachmentToPendingForm(pa);
        if (attachmentInfo.getAction() == Attachment.MenuAction.CANCEL) {
            // On a state form a cancel deletes the row at once, and also deletes the pending form
            // once it has no attachments left.
            if (formInfo.isState()) {
                pa.remove();
                if (pendingForm.getPendingAttachments().isEmpty())
                    pendingForm.remove();
            } else
                cancelList.add(pa);
        } else {
            pa.store();
        }
        return true;
    }

    /**
     * On first use, creates the pending form row and fills its title, form JSON and checkout URL
     * from the cached item whose url equals the state form URL. If no such item is cached, those
     * fields are left unset here. Later calls reuse the stored _id.
     */
    private void linkAttachmentToPendingForm(PendingAttachment attachment) {
        DatabaseCompartment db = CupboardDBHelper.getWritable();
        if (pendingForm._id == null) {
            pendingForm.transitionName = "Attach";

            final String url = UrlConstructor.getStateFormUrl(formInfo.getTableId(), formInfo.getRecordId());
            OfflineItem item = db.query(OfflineItem.class).withSelection("url = ?", url).get();
            if (item != null) {
                pendingForm.item = item;
                pendingForm.title = item.title;
                pendingForm.formJson = item.storedFormJson;
                pendingForm.checkoutURL = url;
            }
            pendingForm._id = db.put(pendingForm);
        }
        attachment.pendingForm = pendingForm;
        attachment.store();
    }

    /**
     * Gives every unlinked pending row to the given form in a single put, then deletes the rows
     * cancelled in the meantime.
     */
    public void linkPendingAttachmentsToTheForm(PendingForm pendingForm) {
        DatabaseCompartment db = CupboardDBHelper.getWritable();
        final List<PendingAttachment> newFormAttachments = PendingAttachment.withNoForm(db).list();
        for (PendingAttachment a : newFormAttachments) {
            a.pendingForm = pendingForm;
        }
        db.put(newFormAttachments);

        for (PendingAttachment a : cancelList) {
            a.remove();
        }
    }

    /**
     * Deletes every pending row that is not linked to any form.
     */
    public void cleanUpPendingAttachments() {
        final List<PendingAttachment> newFormAttachments = PendingAttachment.withNoForm(CupboardDBHelper.getWritable()).list();
        for (PendingAttachment a : newFormAttachments) {
            a.remove();
        }

    }

    public List<Attachment> getPendingAttachments() {
        // Once the pending form exists, rows not yet tied to any form are listed with its own
        // rows. Rows in cancelList are then removed by equality, so they never show.
        List<PendingAttachment> pl = pendingForm.getPendingAttachments();
        if (pendingForm._id != null) {
            DatabaseCompartment db = CupboardDBHelper.getReadable();
            pl.addAll(PendingAttachment.withNoForm(db).list());
        }
        for (PendingAttachment p : cancelList) {
            pl.remove(p);
        }
        return getAttachments(pl);
    }

    private static List<Attachment> getAttachments(List<PendingAttachment> list) {
        List<Attachment> result = new ArrayList<>();
        for (PendingAttachment p : list) {
            result.add(p.getAttachment());
        }
        return result;
    }

    @Override
    public void reload(final JsonFormParser formParser) {
        // Submit forms have no timeline to reload.
        if (formInfo.isSubmit())
            return;

        String url = UrlConstructor.getStateFormUrl(formInfo.getTableId(), formInfo.getRecordId());
        // Fetches the state form text with SSO auth and adds it to the parser's timeline.
        final String json = StoredNetInteract.getInstance().requestText(url, NetInteract.AuthType.SSO);
        formParser.addTimeline(json);
    }

    @Override
    public List<Attachment> getAttachments(JsonFormParser formParser) {
        // A pending copy of an attachment replaces the parsed one through merge, and image
        // attachments then point at local files where these exist.
        List<Attachment> attachments = super.getAttachments(formParser);
        return setLocalImageUrl(merge(attachments, filterAttachments(getPendingAttachments())));
    }

   @Override
   public List<Attachment> getNotes(JsonFormParser formParser) {
        List<Attachment> notes = super.getNotes(formParser);
        return setLocalImageUrl(merge(notes, filterNotes(getPendingAttachments())));
    }

    @Override
    public boolean hasLocalNotes() {
        for (Attachment note: getPendingAttachments())
            if (note instanceof Note)
                return true;
        return false;
    }

    @Override
    public AttachmentFieldValue getAttachmentFieldValue(JsonFormParser formParser, AttachmentField field) {
        // Each parsed field attachment gets this field's id before merging, so that pending
        // attachments filtered for the same field can match it. merge changes this same list in
        // place, and the list is then set back on the value.
        AttachmentFieldValue afv = (AttachmentFieldValue) formParser.getFieldValue(field.getName());
        ArrayList<FieldAttachment> attachments = afv.getAttachments();
        for (FieldAttachment fa : attachments)
            fa.setFieldId(field.getFieldId());
        setLocalImageUrl(merge(attachments, filterFieldAttachments(getPendingAttachments(), field.getFieldId())));
        afv.setAttachments(attachments);
        return afv;
    }

	/**
	 * Appends each item of l2 to l1, first removing an equal item, so l2 wins on duplicates; l1
	 * itself is changed and returned. Example: l1 [A, B] and l2 [B', C], with B' equal to B, gives
	 * [A, B', C].
	 */
	public static <T1, T2> List<T1> merge(List<T1> l1, List<T2> l2) {
		for (T2 a : l2) {
			if (l1.contains(a)) {
				T1 rm = (T1) a;
				l1.remove(rm);
			}
			l1.add((T1) a);
		}
		return l1;
	}

    /**
     * Turns off open options on every attachment. For attachments shown as images, it points the
     * image at a local file when one is known; the rest keep their URL.
     */
    private static <T1 extends Attachment> List<T1> setLocalImageUrl(List<T1> list) {
        for (Attachment a : list) {
            a.showOpenOptions = false;
			if (!a.showImage)
				continue;
			final String url = getSavedFileUrl(a);
			if (url != null)
				a.setImageUrl(url);
        }
        return list;
    }

    /**
     * A file from a pending upload takes priority over a saved offline copy; null means neither
     * exists.
     */
    private static String getSavedFileUrl(Attachment a) {
		String url = findPendingAttachmentFile(a);
        if (url == null)
            url = findSavedAttachmentFile(a);
        return url;
    }

    private static String findPendingAttachmentFile(Attachment a) {
        // A pendingId of 0 means the attachment has no pending row.
        if (a.pendingId != 0) {
            PendingAttachment pa = CupboardDBHelper.getReadable().query(PendingAttachment.class).byId(a.pendingId).get();
            if (pa != null)
                return pa.fileUrl;
        }
		return null;
    }

    private static String findSavedAttachmentFile(Attachment a) {
        SavedAttachmentFile saf = SavedAttachmentFile.find(a);
        if (saf != null)
            return saf.fileUrl;
        return null;
    }

    @Override
	public void open(Attachment attch, Context context) {
		if (attch.type == Attachment.Type.FILE) {
			final String url = getSavedFileUrl(attch);
			if (url != null)
				attch.openFile(context, url);
			else
				showNoOfflineFileDialog(context, attch);
			return;
		}
        if (attch.type == Attachment.Type.ITEM) {
            // The table and record ids are read from the item's URL to look up its cached
            // OfflineItem.
            final String tableId = UrlParser.getParam(attch.getUrl(), "TableId");
            final String recordId = UrlParser.getParam(attch.getUrl(), "RecordId");
            OfflineItem item = OfflineItem.find(tableId, recordId);
            if (item == null)
                new AlertDialog.Builder(context)
                        .setTitle(R.string.item_not_found)
                        .setMessage(R.string.save_item_for_offline_msg)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new OnClickDownloader(attch))
                        .show();
            else
                open(item, context);
            return;
        }
        super.open(attch, context);
	}

    private void showNoOfflineFileDialog(Context context, Attachment attch) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.saved_file_not_found)
                .setMessage(R.string.save_file_for_offline_msg)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new OnClickDownloader(attch))
                .show();
    }

    /**
     * Shows the cached item's state form in offline mode by replacing the main content fragment
     * and adding a back stack entry. The later "url" entry replaces the constructed URL with the
     * item's stored url. Nothing happens unless the context resolves to an AppCompatActivity.
     */
    private void open(OfflineItem item, Context context) {
        final String url = UrlConstructor.getStateFormUrl((int)item.tableId, (int)item.recId);
        Bundle args = new Bundle();
        args.putInt("tableId", (int)item.tableId);
        args.putInt("recordId", (int)item.recId);
        args.putString("url", url);
        args.putBoolean("offline", true);
        args.putString("url", item.url);
        Fragment fragment = new StateFormFragment();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        Context actContex = FormBehaviour.getActivityContext(context);
        if (actContex instanceof AppCompatActivity) {
            ((AppCompatActivity) actContex).getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.content_fragment, fragment, "form")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
	public void play(Attachment attch, FragmentManager fragmentManager, Context context) {
		if (attch.type == Attachment.Type.FILE)  {
			final String url = getSavedFileUrl(attch);
			if (url != null) {
				DialogFragment newFragment = AudioPlayerDialog.newInstance(url, attch.getTitle());
				newFragment.show(fragmentManager, "dialog");
			} else
				showNoOfflineFileDialog(context, attch);
		}
	}

	@Override
	public void removeOfflineCopy(Attachment attch, Context context) {
		SavedAttachmentFile
                .find(attch)
                .remove();
	}

	@Override
	public void saveOfflineCopy(final Attachment attch, final Context context) {
        // Runs the same download task as the dialog's yes button, but with no prompt.
        RetryableAsyncTask.safeParallelExecute(new OnClickDownloader(attch));
	}

    @Override
    public boolean hasOfflineCopy(Attachment attch, Context context) {
        return SavedAttachmentFile.find(attch) != null;
    }

    @Override
    protected String getMailToString(int tableId, int recId) {
        // The arguments are not used: the mailto comes from the cached item for this manager's
        // form, and is null when that item is not cached.
        OfflineItem offlineItem = OfflineItem.find(formInfo.getTableId(), formInfo.getRecordId());
        return offlineItem != null ? offlineItem.mailto : null;
    }

    @Override
    protected boolean shouldShowLocalAttachments() {
	    return false;
    }

    /**
     * Downloads an offline copy in the background, started either directly or from a dialog's
     * positive button. Each instance is executed once, as AsyncTask requires.
     */
    private class OnClickDownloader extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnClickListener {
        Attachment attachment;

        public OnClickDownloader(Attachment attachment) {
            this.attachment = attachment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            RetryableAsyncTask.safeParallelExecute(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (attachment.type == Attachment.Type.FILE) {
                // A file is saved against the cached item of the current form; success means a
                // saved record came back.
                return SavedAttachmentFile.save(OfflineItem.find(getFormInfo().getTableId(), getFormInfo().getRecordId()), attachment) != null;
            }
            if (attachment.type == Attachment.Type.ITEM) {
                // An item is saved as a whole offline form from its URL.
                return FormSaver.saveItem(attachment.getUrl(), attachment.getTitle());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The application context is used, so the toast does not depend on the screen that
            // started the download.
            if (success)
                Toast.makeText(RunningApp.getContext(), attachment.getTitle() + " saved", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(RunningApp.getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
        }
    }
}
