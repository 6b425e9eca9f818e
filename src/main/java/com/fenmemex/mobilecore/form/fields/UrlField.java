/*
 * Attachment field for URLs: adding or editing an item opens the form's URL dialog, with null for
 * a new entry or with the attachment being edited.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.Attachment;

public class UrlField extends AttachmentField implements View.OnClickListener {

	public UrlField(String name, int positionInList, String displayName, String type) {
		super(name, positionInList, displayName, type);
	}

	@Override
	protected int getAddButtonTitle() {
		return R.string.attach_url;
	}

	@Override
	protected void add() {
		getForm().startUrlDialog(null, this);
	}

	@Override
	protected void edit(Attachment item) {
		getForm().startUrlDialog(item, this);
	}

	public static String getUrlFromClipBoard(Context context) {
		if (context != null) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);

			// Gets the clipboard data from the clipboard
			if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(
					"text/plain")) {
				// Gets the first item from the clipboard data
				ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
				CharSequence clipText = item.getText();
				if ((clipText != null) && clipText.toString().startsWith("http"))
					return clipText.toString().trim();
			}
		}
		return "";
	}
}
