/*
 * Shows an alert dialog with an OK button whose message is HTML text, after its placeholders have
 * been filled from the current form.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.mobilecore.form.logic.SubstitutableValue;

public class PopupHTMLBehaviour extends FormBehaviour {

	SubstitutableValue content;

	public PopupHTMLBehaviour(String content) {
		this.content = new SubstitutableValue(content);
	}

	@Override
	public void performAction(Context context) {
		// Empty content shows no dialog. init runs on every action, before substitute, with the
		// form found from this context.
		if (content != null && !content.isEmpty()) {
			content.init(getForm(context));
			Spanned html = Html.fromHtml(content.substitute());
			// The OK button has no listener, so it only dismisses the dialog.
			new AlertDialog.Builder(context)
			.setMessage(html)
			.setPositiveButton(android.R.string.ok, null)
			.create().show();
		}
	}

}
