/*
 * Sends add, edit and delete requests for a form's attachments and notes, and keeps a local log of
 * the ones that succeeded. When the form is submitted, the getters read from this log instead of
 * the server lists. doAttach runs prepare, which opens the picked file's stream and fills in the
 * image URL, field id and author. It then runs upload, which builds the request body for the
 * action and posts it to a StoreForm address built from a session id that is fetched once and
 * cached. The email and chat helpers look up their target on an AsyncTask and keep the mailto
 * string or chat URI in fields, so later calls skip the network.
 */
package com.fenmemex.mobilecore.form;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.FragmentManager;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.JsonFormParser;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.client.UrlConstructor;
import com.fenmemex.mobilecore.form.Attachment.MenuAction;
import com.fenmemex.mobilecore.form.Attachment.Type;
import com.fenmemex.mobilecore.form.fields.AttachmentField;
import com.fenmemex.mobilecore.form.fields.AttachmentFieldValue;
import com.fenmemex.mobilecore.form.recording.AudioPlayerDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentManager {
    /**
     * Counts down from -1 and is consumed by upload(), so every locally numbered attachment in
     * this manager gets a distinct negative id.
     */
    private int lastAttachmentId = -1;
    /**
     * Attachments whose requests succeeded through this manager, one entry each; deletes take
     * entries out. getAttachments, getNotes and hasLocalNotes read it.
     */
    private ArrayList<Attachment> log = new ArrayList<Attachment>();
    protected @NonNull FormInfo formInfo;
    /**
     * Set by prepareSessionId from the first reply containing sid=, then reused for every later
     * upload from this manager.
     */
    private String sessionId = null;
    /**
     * Chat URI found by openChat's first successful lookup; later openChat calls open it without
     * asking the server.
     */
    private String chatUrl ;
    /**
     * Generic mailto string (attachment id and user id both 0) kept by sendEmail after its first
     * successful lookup.
     */
    private String mailto ;

    public AttachmentManager(@NonNull FormInfo formInfo) {
        this.formInfo = formInfo;
    }

    /**
     * Upload file or delete attachment and mark attachment as local if upload successfully
     *
     * @param info description of uploaded file
     * @return true if uploads successfully
     */
    public boolean doAttach(AttachmentInfo info) {
        // prepare opens the picked file; if a file was chosen but could not be opened, no request
        // is sent and the listener is not called.
        prepare(info);
        if (info.selectedFile != null && info.inputStream == null) {
            return false;
        }
        boolean uploadSuccess;
        // The finally block closes the stream even when upload throws; in that case the listener
        // is skipped and the exception propagates.
        try {
            uploadSuccess = upload(info);
        } finally {
            closeInputStream(info);
        }
        // The listener gets the same result as the return value, on the thread that called
        // doAttach.
        if (info.uploadCompletedListener != null) {
            info.uploadCompletedListener.onUploadCompleted(uploadSuccess);
        }
        return uploadSuccess;
    }

    private static void closeInputStream(AttachmentInfo info) {
        if (info.inputStream != null) {
            try {
                info.inputStream.close();
            } catch (IOException e) {
                // A failed close is only logged and does not change the upload result.
                Log.d("AttachmentManager", "close", e);
            }
        }
    }

    /**
     * Fills in what the request needs before upload: the file stream, the image URL, the field id
     * and the author.
     */
    public void prepare(AttachmentInfo result) {
        if (result.selectedFile != null) {
            try {
                // On FileNotFoundException or SecurityException, inputStream stays null, which
                // doAttach reads as failure.
                result.inputStream = RunningApp.getContext().getContentResolver().openInputStream(result.selectedFile);
            } catch (FileNotFoundException | SecurityException e) {
                Log.d("AttachmentManager", "prepare", e);
            }

            // Image attachments show the picked content URI as their image URL.
            if (result.attachment.isShowImage()) {
                result.attachment.setImageUrl(result.selectedFile.toString());
            }
        }

        // A non-zero fieldId means the attachment belongs to a field, so it must be a
        // FieldAttachment for this cast.
        if (result.fieldId != 0) {
            FieldAttachment fieldAttachment = (FieldAttachment) result.attachment;
            fieldAttachment.setFieldId(result.fieldId);
        }

        // Only new attachments without an author get the signed-in user's full name; edits keep
        // their author.
        if (result.action == MenuAction.ADD && result.attachment.author == null) {
            result.attachment.author = NetInteract.getInstance().getFullUserName();
        }
    }

    /**
     * Chooses the request body by action; a null or other action returns false with no network
     * call.
     */
    public boolean upload(AttachmentInfo attachmentInfo) {
        RequestBody body;
        if (attachmentInfo.action == MenuAction.DELETE) {
            body = attachmentInfo.attachment.getDeleteRequestBody(formInfo);
        } else if (attachmentInfo.action == MenuAction.EDIT) {
            body = attachmentInfo.attachment.getUpdateRequestBody(formInfo, attachmentInfo.selectedFile);
        } else if (attachmentInfo.action == MenuAction.ADD) {
            body = attachmentInfo.attachment.getAddRequestBody(formInfo, attachmentInfo.selectedFile);
        } else {
            return false;
        }

        RequestParams params = storeFormUrlParams(getFormInfo());
        String resultRes = NetInteract.getInstance().requestTmtrackText(params, body, NetInteract.AuthType.SSO);
        // Success is decided only by the reply text, not by any status code.
        boolean isSuccess = isSuccess(resultRes);

        if (isSuccess) {
            // The reply is applied first, so the id check below sees any id the reply sets.
            JsonFormParser.updateAddedAttachment(resultRes, attachmentInfo.attachment);

            // A successful response may leave id at 0; such an attachment then gets a local id
            // below zero (first -1, then -2, and so on) so it never keeps 0, which the
            // three-argument AttachmentInfo constructor reads as "not yet added".
            if (attachmentInfo.attachment.id == 0) {
                attachmentInfo.attachment.id = lastAttachmentId--;
            }

            // Removing before re-adding keeps one entry per attachment and moves an edited one to
            // the end. The match goes through equals(), so for FieldAttachment it compares id
            // and field id.
            if (log.contains(attachmentInfo.attachment)) {
                log.remove(attachmentInfo.attachment);
            }

            if (attachmentInfo.action != MenuAction.DELETE) {
                // don't add deleted attachment to log since we don't want to
                // see it in the form
                log.add(attachmentInfo.attachment);
            }
        }

        return isSuccess;
    }

    protected boolean isSuccess(String resultRes) {
        // Plain substring match: a quoted OK anywhere in the reply counts, and a null reply counts
        // as failure.
        return resultRes != null && resultRes.contains("\"OK\"");
    }

    /**
     * Fetches the attnote template page and takes the text between "sid=" and the next "&"; for
     * "...?sid=ab12&x=1" the session id is ab12. A reply without sid= leaves sessionId null, so
     * the next call asks again.
     */
    private boolean prepareSessionId(FormInfo formInfo) {
        if (sessionId == null) {
            RequestParams attachmentAddParams = new RequestParams().setParameter("IssuePage", null)
                .setParameter("Template", "attnote")
                .setParameter("TableId", formInfo.getTableId())
                .setParameter("RecordId", formInfo.getRecordId())
                .setParameter("Id2", 0)
                .setParameter("ProjectId", formInfo.getProjectId())
                .setParameter("TransitionId", formInfo.getTransId())
                ;

            String storeFormString = NetInteract.getInstance().requestTmtrackText(attachmentAddParams, NetInteract.AuthType.SSO);
            if (storeFormString != null && storeFormString.contains("sid=")){
                int startSid = storeFormString.indexOf("sid=") + 4;
                int endSid = storeFormString.indexOf("&",startSid);
                sessionId = storeFormString.substring(startSid,endSid);
            }
        }
        return sessionId != null;
    }

    /**
     * Returns null when no session id could be obtained; otherwise the sid with the StoreForm and
     * json flags.
     */
    public RequestParams storeFormUrlParams(FormInfo formInfo){
        if (prepareSessionId(formInfo)){
            return new RequestParams()
                .setParameter("sid", sessionId)
                .setParameter("StoreForm", null)
                .setParameter("json", null)
            ;
        }
        return null;
    }

    /**
     * sessionId is not cleared here, so later uploads reuse the session obtained for the earlier
     * form.
     */
    public void setFormInfo(@NonNull FormInfo formInfo) {
        this.formInfo = formInfo;
    }

    public FormInfo getFormInfo() {
        return formInfo;
    }

    /**
     * Reloads attachments and notes <br>
     * Note, use after form loading complete
     */
    public void reload(JsonFormParser jsonFormParser) {
        if (formInfo.isSubmit()) {
            // already submitted form currently aren't reloaded
            return;
        }

        // The timeline reply is handed to the parser; on an unsubmitted form, getAttachments and
        // getNotes later read from that parser.
        String timeline = UrlConstructor.getTimeLineUrl(formInfo.getProjectId(), formInfo.getTableId(), formInfo.getRecordId());
        jsonFormParser.addTimeline(NetInteract.getInstance().requestText(timeline, NetInteract.AuthType.SSO));
    }

    /**
     * Submitted forms list logged attachments other than notes and field attachments; other forms
     * use what the parser holds.
     */
    public List<Attachment> getAttachments(JsonFormParser jsonFormParser) {
        if (shouldShowLocalAttachments()) {
            return filterAttachments(log);
        } else {
            return jsonFormParser.parseAttachments();
        }
    }

    /**
     * Same choice as getAttachments, but keeps only notes.
     */
    public List<Attachment> getNotes(JsonFormParser jsonFormParser) {
        if (shouldShowLocalAttachments()) {
            return filterNotes(log);
        } else {
            return jsonFormParser.parseNotes();
        }
    }

    /**
     * Scans the log whether or not the form is submitted.
     */
    public boolean hasLocalNotes() {
        for (Attachment attachment : log) {
            if (attachment instanceof Note) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the value from the field itself, not from the parser.
     */
    public AttachmentFieldValue getAttachmentFieldValue(JsonFormParser parser, AttachmentField field) {
        return (AttachmentFieldValue) field.getValue();
    }

    /**
     * Form in offsubmit state should show local attachments and notes
     *
     * @return true if form in offsubmit state
     */
    protected boolean shouldShowLocalAttachments() {
        return formInfo.isSubmit();
    }

    protected List<Attachment> filterNotes(List<Attachment> list) {
        ArrayList<Attachment> result = new ArrayList<Attachment>();
        for (Attachment attachment : list) {
            if (attachment instanceof Note) {
                result.add(attachment);
            }
        }
        return result;
    }

    protected List<Attachment> filterAttachments(List<Attachment> list) {
        ArrayList<Attachment> result = new ArrayList<Attachment>();
        for (Attachment attachment : list) {
            // Field attachments are left out here; filterFieldAttachments returns them per field.
            if (attachment instanceof Note || attachment instanceof FieldAttachment) {
                continue;
            }
            result.add(attachment);
        }
        return result;
    }

    /**
     * Keeps only FieldAttachments whose field id matches; with fieldId 5, one attached to field 3
     * is dropped.
     */
    protected List<Attachment> filterFieldAttachments(List<Attachment> list, int fieldId) {
        ArrayList<Attachment> result = new ArrayList<Attachment>();
        for (Attachment attachment : list) {
            if (!(attachment instanceof FieldAttachment)) {
                continue;
            }
            FieldAttachment fieldAttachment = (FieldAttachment) attachment;
            if (fieldAttachment.getFieldId() == fieldId) {
                result.add(attachment);
            }
        }
        return result;
    }

    /**
     * Files are downloaded and then opened; every other type is opened as a URL.
     */
    public void open(Attachment attachment, Context context) {
        if (attachment.type == Type.FILE) {
            new AttachmentFileDownloader().downloadAndOpen(attachment, context);
        } else {
            attachment.openURL(context);
        }
    }

    public void play(Attachment attachment, FragmentManager fragmentManager, Context context) {
        // The dialog streams the attachment's URL and is shown under the tag "dialog".
        AudioPlayerDialog.newInstance(attachment.getUrl(), attachment.getTitle())
            .show(fragmentManager, "dialog");
    }

    /**
     * @param attachmentId attachment id2 or 0
     * @param contactId    user id or 0
     * @return valid "mailto:" string or null
     */
    @WorkerThread
    protected String getMailToString(int attachmentId, int contactId) {
        // The contact goes as "U" plus the number, so 42 becomes U42 and 0 becomes U0.
        RequestParams requestParams = new RequestParams()
            .setParameter("IssuePage", null)
            .setParameter("Template", "email")
            .setParameter("RecordId", formInfo.getRecordId())
            .setParameter("TableId", formInfo.getTableId())
            .setParameter("AttachmentId", attachmentId)
            .setParameter("ContactId", "U" + contactId);

        String storeFormString = NetInteract.getInstance().requestTmtrackText(requestParams, NetInteract.AuthType.SSO);
        String mailTo = null;
        if (storeFormString != null && storeFormString.contains("href=\"mailto:")) {
            // 13 is the length of href="mailto:, so the slice starts at the address. For
            // href="mailto:a@b?Subject=S&amp;Body=B"> the result is mailto:a@b?subject=S&body=B.
            int startSid = storeFormString.indexOf("href=\"mailto:") + 13;
            // The address ends at the closing quote and bracket of the href attribute.
            int endSid = storeFormString.indexOf("\">", startSid);
            mailTo = storeFormString.substring(startSid, endSid);
        }
        if (mailTo != null) {
            mailTo = "mailto:" + mailTo;
            mailTo = mailTo.replace("Subject=", "subject=")
                .replace("&amp;", "&")
                .replace("Body=", "body=");
        }
        return mailTo;
    }

    /**
     * Only the generic request (both ids 0) is cached and reused; requests for a specific
     * attachment or user always ask the server.
     */
    public void sendEmail(final Context context, final int attachmentId, final int userId) {
        if (attachmentId == 0 && userId == 0 && this.mailto != null){
            sendEmailIntent(context, this.mailto);
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute and onPostExecute run on the UI thread, and the lookup runs in
                // doInBackground.
                Toast.makeText(context, R.string.preparing_email, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected String doInBackground(Void... params) {
                return getMailToString(attachmentId, userId);
            }

            @Override
            protected void onPostExecute(String mailTo) {
                if (mailTo != null) {
                    // Only the generic mailto is kept, matching the check at the top of this
                    // method.
                    if (attachmentId == 0 && userId == 0) {
                        AttachmentManager.this.mailto = mailTo;
                    }
                    sendEmailIntent(context, mailTo);
                } else {
                    Toast.makeText(context, R.string.failed_email, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public static void sendEmailIntent(Context context, String mailTo) {
        // ACTION_SENDTO with mailto data limits the chooser to email apps; the chooser has no
        // title.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailTo));

        context.startActivity(Intent.createChooser(emailIntent, null));
    }

    void setTransId(int transId) {
        // Writes through to the shared formInfo, which the request bodies read.
        formInfo.setTransId(transId);
    }

    /**
     * Offline copies are not supported here: this reports none, and the save and remove methods
     * below do nothing.
     */
    public boolean hasOfflineCopy(Attachment importedAttachment, Context context) {
        return false;
    }

    public void saveOfflineCopy(Attachment attachment, Context context) {
    }

    public void removeOfflineCopy(Attachment attachment, Context context) {
    }

    @UiThread
    public void openChat(final Context context) {
        if (this.chatUrl != null){
            sendChatIntent(context, this.chatUrl);
            return;
        }

        new AsyncTask<Void, Void, String>(){
            // Starts as the generic failure message; doInBackground swaps it for an archived or
            // unavailable message depending on the channel state.
            private int errorTextRes = R.string.failed_chat;
            @Override
            protected void onPreExecute() {
                Toast.makeText(context, R.string.preparing_chat, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                String channelUrl = "/commonsvc/chatops/channel";
                // The channel is looked up by the form's table id and record id.
                channelUrl += "?tableId=" + formInfo.getTableId() + "&recordId=" + formInfo.getRecordId();

                String channelDetailsStr = NetInteract.getInstance().requestText(channelUrl, NetInteract.AuthType.SSO);
                try {
                    // A null reply makes the JSONObject constructor throw NullPointerException and
                    // a missing results object fails on use; both are caught below and lead to the
                    // generic message.
                    JSONObject journalResponseObj = new JSONObject(channelDetailsStr);
                    JSONObject channelDetailsObj = journalResponseObj.optJSONObject("results");
                    String channelState = channelDetailsObj.optString("channelState");
                    String serverType = channelDetailsObj.optString("serverType");
                    // ACTIVE channels and archived Slack channels go on; other archived channels
                    // get the archived message, and any other state gets the unavailable message.
                    if (!"ACTIVE".equals(channelState)) {
                        if (!("ARCHIVED".equals(channelState)&&"SLACK".equals(serverType))) {
                            if ("ARCHIVED".equals(channelState)) {
                                this.errorTextRes = R.string.failed_chat_archived;
                            } else {
                                this.errorTextRes = R.string.failed_chat_unavailable;
                            }
                            return null;
                        }
                    }
                    // The native app URI is preferred when some installed activity can handle it;
                    // otherwise the web channelUri is used.
                    if (channelDetailsObj.has("channelAppUri")){
                        String chatAppUrl = channelDetailsObj.optString("channelAppUri", null);
                        if (chatAppUrl != null && urlCanBeOpened(context, chatAppUrl)){
                            return chatAppUrl;
                        }
                    }
                    // If channelUri is missing, optString returns an empty string rather than
                    // null.
                    return channelDetailsObj.optString("channelUri");
                } catch (NullPointerException | JSONException e){
                    Log.e("ChatOps", "getting chat info", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String chatUri) {
                if (chatUri != null) {
                    // The URI is cached only when it is not null, so a failed lookup is retried on
                    // the next call.
                    AttachmentManager.this.chatUrl = chatUri;
                    sendChatIntent(context, chatUri);
                } else {
                    Toast.makeText(context, this.errorTextRes, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private boolean urlCanBeOpened(Context context, @NonNull String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit VIEW intents.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private void sendChatIntent(Context context, @NonNull String chatUri) {
        Uri uri = Uri.parse(chatUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Does nothing when the context is null or no activity can open the URI.
        if (context != null && context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!=null){
            context.startActivity(intent);
        }
    }

    /**
     * Holds one attachment request: the attachment, its field id (0 for none), the action, the
     * picked file and the stream that prepare opens.
     */
    public static class AttachmentInfo {
        /**
         * Set by prepare and closed by doAttach after upload.
         */
        protected InputStream inputStream = null;
        final Attachment attachment;
        private final int fieldId;
        private final MenuAction action;
        private final Uri selectedFile;

        private UploadCompletedListener uploadCompletedListener = null;

        public AttachmentInfo(Attachment attachment, int fieldId, MenuAction action, Uri selectedFile) {
            this.attachment = attachment;
            this.fieldId = fieldId;
            this.action = action;
            this.selectedFile = selectedFile;
        }

        public AttachmentInfo(Attachment attachment, AttachmentField field, MenuAction action, Uri selectedFile) {
            // A null field gives fieldId 0, so prepare leaves the field id alone.
            this(attachment, field != null ? field.getFieldId() : 0, action, selectedFile);
        }

        public AttachmentInfo(Attachment attachment, AttachmentField field, Uri selectedFile) {
            // The action follows the id: id of 0 means ADD, and any other value, including local
            // negative ids, means EDIT.
            this(attachment, field, attachment.id == 0 ? MenuAction.ADD : MenuAction.EDIT, selectedFile);
        }

        public AttachmentInfo(Attachment attachment) {
            // No field and no file; the action is still ADD or EDIT depending on the attachment
            // id.
            this(attachment, (AttachmentField) null, null);
        }

        public Attachment getAttachment() {
            return attachment;
        }

        public int getFieldId() {
            return fieldId;
        }

        public MenuAction getAction() {
            return action;
        }

        public Uri getSelectedFile() {
            return selectedFile;
        }

        /**
         * Opens a new stream each time, separate from the inputStream field; the caller must close
         * it. Returns null when the file is not found.
         */
        public InputStream openInputStream() {
            try {
                return RunningApp.getContext().getContentResolver().openInputStream(selectedFile);
            } catch (FileNotFoundException e) {
                Log.d("AttachmentManager", "prepare", e);
            }
            return null;
        }

        public void setUploadCompletedListener(UploadCompletedListener uploadCompletedListener) {
            this.uploadCompletedListener = uploadCompletedListener;
        }
    }

    public interface UploadCompletedListener {
        void onUploadCompleted(boolean result);
    }
}
