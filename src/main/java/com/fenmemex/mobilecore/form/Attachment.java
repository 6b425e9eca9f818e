/*
 * Attachment models one attachment on a form record (a file, item, link or note): it formats its
 * display text and icon, wires its thumbnail button and popup menu, and builds the request bodies
 * for adding, updating and deleting it. A menu tap goes from showMenu through prepareMenu to
 * onMenuItemClick, which dispatches to protected action methods; most of these hand the work to
 * the AttachmentContainer set by setAttachmentContainer and return or show a toast when none is
 * set. showMenu stores the view's context, which the download and open-link menu actions then
 * reuse, so it must run before onMenuItemClick. Instances cross components as Parcelables, with
 * writeToParcel and the Parcel constructor handling the same fields in the same order.
 */
package com.fenmemex.mobilecore.form;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.client.DateParser;
import com.fenmemex.mobilecore.client.DownloadFileService;
import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;
import com.fenmemex.mobilecore.client.StreamRequestBody;
import com.fenmemex.mobilecore.form.containers.AttachmentContainer;
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Attachment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, Parcelable {
	/**
	 * Static, so one setCanEmail call turns the email action on or off for every attachment at
	 * once.
	 */
	protected static boolean canEmail = false;

	/**
	 * Rebuilds instances through the Parcel constructor; cloneParcelable also relies on it.
	 */
	public static final Parcelable.Creator<Attachment> CREATOR = new Creator<Attachment>() {
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

	public enum MenuAction {
		EDIT, DELETE, EMAIL, OPEN_LINK, DOWNLOAD, ADD, CANCEL
	}

	public enum Type {
		FILE, ITEM, LINK, NOTE
	}

	public String title = null;

	public int fileSize;
	public String author;
	public int authorId;
	public String authorPic;
	public String date;
	public int id;

	public boolean showImage = false;
	public boolean unrestricted = false;

	public Type type;

	private String url;
	public long timeStamp = 0L;

	private String imageUrl = null;
	public String filename = "";
	protected boolean canEdit = false;
	protected boolean canDelete = true;
	public long pendingId = 0L;
	public boolean showOpenOptions = true;
	/**
	 * Set only after openFile has successfully started a viewer activity for the path.
	 */
	String cachedFileUrl = null;
	/**
	 * Captured in showMenu and used by the menu handlers, which receive only a MenuItem.
	 */
	protected Context context;
	private AttachmentContainer attachmentContainer;

	public Attachment(int _id) {
		id = _id;
	}

	public Attachment(int _id, Type type) {
		id = _id;
		this.type = type;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; type comes back as an ordinal,
	 * so reordering the Type constants or either method breaks the round trip. context,
	 * attachmentContainer and cachedFileUrl are not parceled, so a rebuilt copy starts without
	 * them.
	 */
	protected Attachment(Parcel in) {
		title = in.readString();
		fileSize = in.readInt();
		author = in.readString();
		authorId = in.readInt();
		authorPic = in.readString();
		date = in.readString();
		id = in.readInt();
		showImage = in.readByte() != 0;
		unrestricted = in.readByte() != 0;
		url = in.readString();
		timeStamp = in.readLong();
		imageUrl = in.readString();
		filename = in.readString();
		canEdit = in.readByte() != 0;
		canDelete = in.readByte() != 0;
		pendingId = in.readLong();
		showOpenOptions = in.readByte() != 0;
		type = Type.values()[in.readInt()];
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isShowImage() {
		return showImage;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	public boolean isUnrestricted() {
		return this.unrestricted;
	}

	public void setUnrestricted(boolean unrestricted) {
		this.unrestricted = unrestricted;
	}

	static public void setCanEmail(boolean _canEmail) {
		canEmail = _canEmail;
	}

	public boolean getCanEmail() {
		return canEmail;
	}

	/**
	 * ITEM attachments are never editable, whatever canEdit holds.
	 */
	public boolean getCanEdit() {
		return canEdit && type != Type.ITEM;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean getCanDelete() {
		return canDelete;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	/**
	 * newUrl must be non-null; it is stored already normalised by prepareUrl, so getUrl returns
	 * the prepared form.
	 */
	public void setUrl(String newUrl) {
		url = prepareUrl(newUrl);
	}

	public void setImageUrl(String newUrl) {
		imageUrl = newUrl;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setAttachmentContainer(AttachmentContainer attachmentContainer) {
		this.attachmentContainer = attachmentContainer;
	}

	public static String prepareUrl(String url) {
		if (url.startsWith("content://")) {
			return url;
		}

		return url.startsWith("http") ? url : NetInteract.getInstance().prepareUrl(url);
	}

	public String getUrl() {
		return url;
	}

	public String getImageUrl() {
		// A null or empty image URL falls back to the attachment's own URL.
		if (imageUrl != null && !imageUrl.equals("")) {
			return imageUrl;
		}

		return prepareUrl(getUrl());
	}

	public String getDate() {
		// With no date set, the current time is formatted on every call, so repeated calls can
		// return different strings.
		if (date == null) {
			return DateParser.getSimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date());
		}
		return date;
	}

	public String getTitle() {
		// A null or empty title falls back to the filename.
		return title == null || "".equals(title) ? filename : title;
	}

	public String getText() {
		// Layout is title, newline, size string, "by " plus author, newline, date; with fileSize 0
		// the size string is empty, giving for example "a.pdf\nby Ann\n<date>".
		return getTitle() + "\n" + getFileSizeString() + "by "
				+ author + "\n"
				+ getDate();
	}
	/**
	 * Sizes strictly above 1,048,576 bytes print in MB, others in KB, each with a trailing space:
	 * 2,621,440 gives "(2.50 MB) " and 1,536 gives "(1.50 KB) ", while exactly 1,048,576 gives
	 * "(1024.00 KB) ". String.format uses the default locale, so the decimal separator can differ.
	 */
	protected String getFileSizeString() {
		if (fileSize == 0) return "";
		String size;

		if (fileSize > 1024 * 1024) {
			size = "(" + String.format("%.2f", fileSize / (1024 * 1024.0f)) + " MB) ";
		} else {
			size = "(" + String.format("%.2f", fileSize / 1024.0f) + " KB) ";
		}

		return size;
	}
	/**
	 * getText always ends with the date, so the span runs from length minus the date's length to
	 * the end, colouring and resizing only the date; the size is 12 in density-independent units.
	 */
	public SpannableString getSpannableText(Context context) {
		SpannableString result = new SpannableString(getText());
		int fontColor = getDateColor(context);
		result.setSpan(new ForegroundColorSpan(fontColor), (result.length() - getDate().length()),
				result.length(), 0);
		result.setSpan(new AbsoluteSizeSpan(12, true), (result.length() - getDate().length()),
				result.length(), 0);
		return result;
	}

	/**
	 * Attachments still pending upload (getCanCancel) get a different date colour.
	 */
	protected int getDateColor(Context context) {
		return getCanCancel() ? context.getResources().getColor(R.color.last_sync_bg) :
				context.getResources().getColor(R.color.attachment_date);
	}

	/**
	 * FILE and NOTE share the default branch, where an .m4a name selects the play icon.
	 */
	public int getImageResourceId() {
		switch (type) {
			case ITEM:
				return R.drawable.ic_insert_drive_file_black_36dp;

			case LINK:
				return R.drawable.ic_link_black_36dp;

			default:
				return isAudio() ? R.drawable.ic_play_circle_outline_black_24dp : R.drawable.ic_attachment_black_24dp;
		}
	}

	/**
	 * The second check applies only when filename is exactly empty, because getTitle then falls
	 * back to the title; a null filename matches neither branch. The suffix test is
	 * case-sensitive.
	 */
	private boolean isAudio() {
		return (filename != null && filename.endsWith(".m4a"))
				|| ("".equals(filename) && getTitle().endsWith(".m4a")) ;
	}

	public void openURL(Context context) {
		new OpenURLBehaviour(getUrl()).performAction(context);
	}

	/**
	 * A button has three states: it opens the menu when any menu action applies; for a FILE with
	 * open options and no menu actions it becomes a direct download button; otherwise it is
	 * hidden.
	 */
	public void setUpMenuButton(ImageView button) {
		if (hasMenuButton()) {
			button.setOnClickListener(this::showMenu);
		} else if (type == Type.FILE && showOpenOptions) {
			button.setOnClickListener(v -> download(v.getContext()));
			button.setImageResource(R.drawable.ic_file_download_black_24dp);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * canDelete starts true, so a new attachment has a menu button unless that is cleared. A FILE
	 * without open options still gets one because its offline-copy items live in the menu.
	 */
	private boolean hasMenuButton() {
		return getCanEdit() || getCanEmail() || getCanDelete() || getCanCancel() ||
				(type == Type.FILE && !showOpenOptions);
	}

	@Override
	public void onClick(View v) {
		// Tapping the image view of an audio attachment plays it; every other tap opens the
		// attachment.
		if (v instanceof ImageView && isAudio()) {
			playAudio();
		} else {
			open();
		}
	}
	void showMenu (View v) {
		// Stored so that onMenuItemClick's download and open-link actions have a context to use.
		context = v.getContext();
		PopupMenu menu = new PopupMenu(context, v);

		// The menu is shown only through the container's form; with no container the listener is
		// set but nothing appears.
		if (prepareMenu(menu)) {
			menu.setOnMenuItemClickListener(this);
			if (attachmentContainer != null) {
				attachmentContainer.getForm().showPopupMenu(menu);
			}
		} else {
			Toast.makeText(context, R.string.no_actions_available, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// This local id is the menu item id and shadows the attachment's id field within the
		// method.
		int id = item.getItemId();
		if (id == R.id.download) {
			download(context);
		} else if (id == R.id.open_link) {
			openURL(context);
		} else if (id == R.id.delete) {
			remove();
		} else if (id == R.id.edit) {
			edit();
		} else if (id == R.id.email) {
			email();
		} else if (id == R.id.cancel) {
			cancel();
		} else if (id == R.id.remove_offline_copy) {
			removeOfflineCopy();
		}else if (id == R.id.save_offline_copy) {
			saveOfflineCopy();
		} else {
			Toast.makeText(RunningApp.getContext(), "not implemented", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * The FILE case has no break, so files also fall through to set open_link visibility; NOTE
	 * matches no case. A pending attachment offers only cancel, and edit, delete and email are
	 * offered only for saved attachments (id > 0). The return value tells showMenu whether
	 * anything is visible.
	 */
	private boolean prepareMenu(PopupMenu menu) {
		menu.inflate(R.menu.attachments);

		Menu m = menu.getMenu();
		switch (type) {
			case FILE: {
				m.findItem(R.id.download).setVisible(showOpenOptions);
				boolean showRemoveOfflineCopy = showRemoveOfflineCopy();
				m.findItem(R.id.remove_offline_copy).setVisible(showRemoveOfflineCopy);
				// Save offline copy appears only when open options are off, no offline copy can be
				// removed, and the attachment is not pending.
				m.findItem(R.id.save_offline_copy).setVisible(!showOpenOptions
						&& !showRemoveOfflineCopy
						&& pendingId == 0);
			}
			case ITEM:
			case LINK:
				m.findItem(R.id.open_link).setVisible(showOpenOptions);
		}
		if (getCanCancel()) {
			m.findItem(R.id.cancel).setVisible(true);
		} else if (id > 0) {
			if (getCanEdit()) {
				m.findItem(R.id.edit).setVisible(true);
			}
			if (getCanDelete()) {
				m.findItem(R.id.delete).setVisible(true);
			}
			if (getCanEmail()) {
				m.findItem(R.id.email).setVisible(true);
			}
		}

		return m.hasVisibleItems();
	}

	/**
	 * A non-zero pendingId marks an attachment queued locally and not yet on the server.
	 */
	private boolean getCanCancel() {
		return pendingId != 0;
	}

	public String getAuthorPic() {
		return authorPic;
	}

	public void setAuthorPic(String authorPic) {
		this.authorPic = prepareUserPicUrl(authorPic);
	}

	/**
	 * Returns "" for a null, empty or "usersshadow.png" picture; otherwise it lowercases the path,
	 * encodes spaces and prefixes it. For example, "Pics/A B.PNG" becomes
	 * "/tmtrack/pics/a%20b.png" before prepareUrl resolves it.
	 */
	public static String prepareUserPicUrl(String authorPic) {
		return authorPic == null
				|| "".equals(authorPic)
				|| authorPic.endsWith("usersshadow.png") ? "" :
				prepareUrl("/tmtrack/"
						+ authorPic.toLowerCase().replace(" ", "%20"));
	}

	protected void remove() {
		// id 0 means the attachment has no server record yet, so there is nothing to delete.
		if (attachmentContainer == null || id == 0) {
			Toast.makeText(RunningApp.getContext(), R.string.cant_delete, Toast.LENGTH_SHORT).show();
			return;
		}
		attachmentContainer.deleteAttach(this);
	}

	protected void edit() {

		if (attachmentContainer == null || id == 0) {
			Toast.makeText(RunningApp.getContext(), R.string.cant_edit, Toast.LENGTH_SHORT).show();
			return;
		}
		attachmentContainer.editAttach (this);
	}

	protected void email() {

		if (attachmentContainer == null || id == 0) {
			Toast.makeText(RunningApp.getContext(), R.string.cant_email, Toast.LENGTH_SHORT).show();
			return;
		}
		attachmentContainer.sendEmail(this);
	}
	/**
	 * Without storage permission, the request goes through the container's form, and the download
	 * starts from the callback only if permission is granted; this path needs attachmentContainer
	 * to be set.
	 */
	protected void download(Context context) {
		if (hasStoragePermission(context)) {
			startDownload(context);
		} else {
			attachmentContainer.getForm().requestPermission(new DownloadPermissionRequester(context));
		}
	}
	/**
	 * Keeps the context from the original download request so the permission callback can start
	 * the same download; a denial does nothing.
	 */
	private class DownloadPermissionRequester implements PermissionsRequester {
		private Context context;

		DownloadPermissionRequester(Context context) {
			this.context = context;
		}

		@Override
		public String[] permissionsList() {
			return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}

		@Override
		public void onPermissionResult(String permission, boolean granted) {
			if (granted) {
				startDownload(context);
			}
		}
	}
	protected void cancel() {
		if (attachmentContainer == null) {
			return;
		}
		attachmentContainer.cancelAttach(this);
	}

	protected void open() {
		if (attachmentContainer == null) {
			return;
		}
		attachmentContainer.open(this);
	}
	protected void playAudio() {
		if (attachmentContainer == null) {
			return;
		}
		attachmentContainer.playAudio(this);
	}

	protected boolean showRemoveOfflineCopy() {
		return attachmentContainer != null && attachmentContainer.removeOfflineCopyAvailable(this);
	}

	protected void removeOfflineCopy() {
		if (attachmentContainer == null) {
			return;
		}
		attachmentContainer.removeOfflineCopy(this);
	}
	protected void saveOfflineCopy() {
		if (attachmentContainer == null) {
			return;
		}
		attachmentContainer.saveOfflineCopy(this);
	}
	/**
	 * checkSelfPermission returns PERMISSION_DENIED (-1) or PERMISSION_GRANTED (0), so anything
	 * other than -1 counts as granted.
	 */
	private boolean hasStoragePermission (Context context) {
	    return ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != -1;
	}

	void startDownload(Context context) {
		// The title is passed as the download's name, falling back to the filename when the title
		// is empty.
		DownloadFileService.startDownload (context, this.getUrl(), getTitle());
	}

	/**
	 * FILE uploads as a multipart body carrying the file stream; every other type is sent as URL
	 * parameters with the given action label.
	 */
	protected RequestBody getAddRequestBody(FormInfo formInfo, Uri fileUri) {
		return type == Type.FILE ? getAddFileBody(formInfo, fileUri) : getAddURLBody(formInfo, "Create Attachment");
	}

	protected RequestBody getUpdateRequestBody(FormInfo formInf, Uri fileUri) {
		return type == Type.FILE ? getUpdateFileBody(formInf, fileUri) : getAddURLBody(formInf, "Update Attachment");
	}

	public RequestBody getDeleteRequestBody(FormInfo formInfo) {
		// The attachment id is sent as both Id2 and CurrId.
		return new RequestParams()
				.setParameter("StoreType", getDeleteStoreType())
				.setParameter("RecordId", formInfo.getRecordId())
				.setParameter("TableId", formInfo.getTableId())
				.setParameter("Id2", id)
				.setParameter("ProjectId", formInfo.getProjectId())
				.setParameter("TransitionId", getTransId(formInfo))
				.setParameter("CurrId", id)
				.setParameter("TableId2", getTableId2Param())
				.setParameter("Action", "")
				.setParameter("DestId", 0)
				.setParameter("FieldId", getFieldId())
				.setParameter("RecordLockId", formInfo.getLockId())
				.setParameter("DeleteAction", "Delete File")
				.setParameter("json", "true")
				.toRequestBody();
	}

	/**
	 * This hook, like the store-type, field-id and TableId2 hooks below, supplies a value sent in
	 * the requests; subclasses can override them to target another store or field.
	 */
	protected String getAddFileStoreType() {
		return "Attachments";
	}

	protected String getDeleteStoreType() {
		return "Attachments";
	}

	public int getFieldId() {
		return 0;
	}

	protected String getTableId2Param() {
		return "19";
	}
	protected String getUpdateFileStoreType() {
		return "Attachments";
	}

	protected String getUrlStoreType() {
		return "Attachments";
	}

	private RequestBody getAddFileBody(FormInfo formInfo, Uri fileUri) {
		// The stream's length is written back into fileSize as an int, so lengths above
		// Integer.MAX_VALUE wrap. SizesList carries that length with a trailing comma, for example
		// "2048,".
		StreamRequestBody body = new StreamRequestBody(getMediaType(), fileUri);
		fileSize = (int) body.contentLength();
		MultipartBody.Builder reqBodyBuilder = new MultipartBody.Builder()
		.setType(MultipartBody.FORM)
		.addFormDataPart("StoreType", getAddFileStoreType())
		.addFormDataPart("RecordId", "" + formInfo.getRecordId())
		.addFormDataPart("TableId", "" + formInfo.getTableId())
		.addFormDataPart("Id2", "0")
		.addFormDataPart("ProjectId", "" + formInfo.getProjectId())
		.addFormDataPart("TransitionId", "" + getTransId(formInfo))
		.addFormDataPart("CurrId", "0")
		.addFormDataPart("Action", "FileAction")
		.addFormDataPart("SizesList", body.contentLength() + ",")
		.addFormDataPart("FieldId",  "" + getFieldId())
		.addFormDataPart("RecordLockId", "" + formInfo.getLockId())
		.addFormDataPart("Title", getTitle())
		.addFormDataPart("File", filename, body)
		.addFormDataPart("json", "true");
		// ShowImage and AccessType are added only when their flags are set, and absent otherwise.
		if (isShowImage()) {
			reqBodyBuilder = reqBodyBuilder.addFormDataPart("ShowImage", "1");
		}
		if (isUnrestricted()) {
			reqBodyBuilder = reqBodyBuilder.addFormDataPart("AccessType", "on");
		}
		return reqBodyBuilder.build();
	}

	/**
	 * Same form fields as an add, but CurrId carries this attachment's id and FileReplaceAction
	 * marks the request as a rename and/or replace.
	 */
	private RequestBody getUpdateFileBody(FormInfo formInfo, Uri fileUri) {
		MultipartBody.Builder reqBodyBuilder = new MultipartBody.Builder()
		.setType(MultipartBody.FORM)
		.addFormDataPart("StoreType", getUpdateFileStoreType())
		.addFormDataPart("RecordId", "" + formInfo.getRecordId())
		.addFormDataPart("TableId", "" + formInfo.getTableId())
		.addFormDataPart("Id2", "0")
		.addFormDataPart("ProjectId", "" + formInfo.getProjectId())
		.addFormDataPart("TransitionId", "" + getTransId(formInfo))
		.addFormDataPart("CurrId", "" + id)
		.addFormDataPart("TableId2", getTableId2Param())
		.addFormDataPart("UnrestrictedChecked", "")
		.addFormDataPart("UnrestrictedDisabled", "")
		.addFormDataPart("FieldId", "" + getFieldId())
		.addFormDataPart("RecordLockId", "" + formInfo.getLockId())
		.addFormDataPart("Title", getTitle());

		// With no new file, an unnamed empty File part is still sent, and fileSize keeps its old
		// value.
		if (fileUri != null) {
			StreamRequestBody body = new StreamRequestBody(getMediaType(), fileUri);
			fileSize = (int) body.contentLength();
			reqBodyBuilder = reqBodyBuilder
					.addFormDataPart("SizesList", body.contentLength() + ",")
					.addFormDataPart("File", filename, body);
		} else {
			reqBodyBuilder = reqBodyBuilder
					.addFormDataPart("File", "", StreamRequestBody.emptyBody());
		}
		if (isShowImage()) {
			reqBodyBuilder = reqBodyBuilder.addFormDataPart("ShowImage", "1");
		}
		if (isUnrestricted()) {
			reqBodyBuilder = reqBodyBuilder.addFormDataPart("AccessType", "on");
		}
		return reqBodyBuilder
				.addFormDataPart("FileReplaceAction", "Edit Name and/or Replace File")
				.addFormDataPart("json", "true")
				.build();
	}

	/**
	 * Serves both add and update for non-file types; only the urlAction label differs between the
	 * two.
	 */
	protected RequestBody getAddURLBody(FormInfo formInfo, String urlAction) {
		RequestParams params = new RequestParams()
				.setParameter("StoreType", getUrlStoreType())
				.setParameter("RecordId", formInfo.getRecordId())
				.setParameter("TableId", formInfo.getTableId())
				.setParameter("Id2", 0)
				.setParameter("ProjectId", formInfo.getProjectId())
				.setParameter("TransitionId", getTransId(formInfo))
				.setParameter("CurrId", id)
				.setParameter("TableId2", getTableId2Param())
				.setParameter("FieldId", getFieldId())
				.setParameter("RecordLockId", formInfo.getLockId())
				.setParameter("Title", getTitle())
				.setParameter("Url", getUrl());

		if (isShowImage()) {
			params = params.setParameter("ShowImage", "1");
		}
		if (isUnrestricted()) {
			params = params.setParameter("AccessType", "on");
		}
		return params.setParameter("UrlAction", urlAction)
				.setParameter("json", "true")
				.toRequestBody();
	}

	protected int getTransId(FormInfo formInfo) {
		return formInfo.getTransId();
	}

	MediaType getMediaType() {
		return MediaType.parse(getMimeType());
	}

	private String getMimeType() {
		return getMimeType(url);
	}

	private String getMimeType(String url) {
		// Get the file ending
		String ext = MimeTypeMap.getFileExtensionFromUrl(TextUtils.isEmpty(filename) ? url : filename);
		// Get the MimeType from the MimeTypeMap
		String mimeType = (ext == null) ? null : MimeTypeMap.getSingleton().
				getMimeTypeFromExtension(ext.toLowerCase());
		return (mimeType == null) ? "*/*" : mimeType;
	}

	/**
	 * Equal when ids match and either the pendingIds match or the id is non-zero: saved
	 * attachments compare by id alone, and unsaved ones (id 0) are told apart by pendingId.
	 * hashCode uses only id, which equal objects always share.
	 */
	public boolean equals(Object compared) {
		return (compared instanceof Attachment) && (id == ((Attachment) compared).id) &&
				(pendingId == ((Attachment) compared).pendingId || id != 0);
	}

	public int hashCode() {
		return ("Attachment" + id).hashCode();
	}

	/**
	 * The MIME type is derived from the path, and the viewer is granted read access to the URI.
	 * The path is remembered only if an activity starts; otherwise the error is logged and a toast
	 * names the attachment.
	 */
	public void openFile(Context context, String path) {
		Uri uri = Uri.parse(path);
		Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);

		openAttachmentIntent.setDataAndType(uri, getMimeType(path));
		openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(openAttachmentIntent);
			cachedFileUrl = path;
		} catch (ActivityNotFoundException e) {
			Log.e("openFile", filename, e);
			Toast.makeText(context, context.getString(R.string.no_activity_to_open_url) + getTitle(), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(fileSize);
		dest.writeString(author);
		dest.writeInt(authorId);
		dest.writeString(authorPic);
		dest.writeString(date);
		dest.writeInt(id);
		dest.writeByte((byte) (showImage ? 1 : 0));
		dest.writeByte((byte) (unrestricted ? 1 : 0));
		dest.writeString(url);
		dest.writeLong(timeStamp);
		dest.writeString(imageUrl);
		dest.writeString(filename);
		dest.writeByte((byte) (canEdit ? 1 : 0));
		dest.writeByte((byte) (canDelete ? 1 : 0));
		dest.writeLong(pendingId);
		dest.writeByte((byte) (showOpenOptions ? 1 : 0));
		dest.writeInt(type.ordinal());
	}

	/**
	 * Copies the attachment by a parcel round trip: writeValue records the class and readValue
	 * rebuilds it through CREATOR. Fields that are not parceled, such as context and the
	 * container, are not copied, and the parcel is recycled after reading.
	 */
	public Attachment cloneParcelable() {
		Parcel p = Parcel.obtain();
		p.writeValue(this);
		p.setDataPosition(0);
		Attachment obj = (Attachment) p.readValue(getClass().getClassLoader());
		p.recycle();
		return obj;
	}

}
