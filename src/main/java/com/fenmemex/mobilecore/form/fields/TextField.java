/*
 * Form field that edits a string value through one of several editors: a plain edit box, a
 * rich-text editor with a button bar, a layout with prefix and suffix labels, or a box with a scan
 * button. createInnerView builds the widget and calls updateView to apply input type, length
 * limit, mask and initial text. After that, getValue reads from the widget and setValue writes to
 * it. The field is also the widget's focus listener, which syncs the stored value, runs the
 * value-change, focus and lose-focus action series, and shows the rich-text toolbar only while
 * focused.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.commonsware.cwac.richedit.RichEditText;
import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.RunningApp;
import com.fenmemex.mobilecore.form.InsertLocationActionModeCallback;
import com.fenmemex.mobilecore.form.TextMaskWatcher;
import com.fenmemex.mobilecore.form.logic.ActionSeries;
import com.fenmemex.mobilecore.rte.RichTextController;
import com.fenmemex.mobilecore.rte.RichTextParser;

public class TextField extends Field implements View.OnFocusChangeListener {
	String prefix = null, suffix = null;
	int maxLength = 0;
	protected TextView editText;
	private View imageButton;
	boolean password;
	String inputMask = null;
	TextMaskWatcher maskWatcher = null;
	boolean renderHtml;

	public TextField(
			String name, int positionInList, String displayName, String type, boolean renderHtml) {
		super(name, positionInList, displayName, type);
		this.renderHtml = renderHtml;
	}

	public void setPrefix(String prefix) {
		// A newline followed by four tabs is ignored and the previous prefix is kept; setSuffix
		// follows the same rule.
		if (!"\n\t\t\t\t".equals(prefix))
			this.prefix = prefix;
	}

	public void setSuffix(String suffix) {
		if (!"\n\t\t\t\t".equals(suffix))
			this.suffix = suffix;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	public boolean isPassword() {
		return password;
	}

	public void setInputMask(String inputMask) {
		this.inputMask = inputMask;
	}

	public android.text.Spanned fromRichHtml(String richStrValue) {
		return fromRichHtml(richStrValue, true);
	}

	/**
	 * Null becomes an empty string. If the parser returns null, the raw markup comes back
	 * unformatted as a SpannableString, with a short toast when alertError is set.
	 */
	public android.text.Spanned fromRichHtml(String richStrValue, boolean alertError) {
		if (richStrValue == null)
			richStrValue = "";
		Log.d("RichTextParser", name + " from: " + richStrValue);
		Spanned retval = RichTextParser.getInstance().fromHTML(richStrValue);
		if (retval != null)
			return retval;
		if (alertError)
			Toast.makeText(RunningApp.getContext(), display + "(" + name + ") RT parse error", Toast.LENGTH_SHORT).show();
		return new SpannableString(richStrValue);
	}

	public android.text.Spanned fromHtml(String strValue) {
		if (strValue == null)
			strValue = "";
		return Html.fromHtml(strValue);
	}

	@Override
	public View createInnerView(Context context) {
		View retval; // return in the end
		// The prefix/suffix layout is used when either label is set. The rich editor is used only
		// for editable fields, so read-only HTML goes into a plain text view that updateView fills
		// with parsed rich text.
		if (prefix != null || suffix != null) {
			if (renderHtml && !readOnly)
				retval = initRTEView(R.layout.prefix_suffix_rich_text_single_column, context);
			else {
				retval = getLayoutInflater(context)
						.inflate(R.layout.prefix_suffix_text, null);
				this.editText = (EditText) retval.findViewById(R.id.edit_text);

			}
			updateView(retval);
		} else {
		if (renderHtml && !readOnly)
			retval = initRTEView(R.layout.rich_text_edit_single_column, context);
		else
			if (showScanButton()) {
			retval = getLayoutInflater(context).inflate(R.layout.date_field, null);
			this.editText = (EditText) retval.findViewById(R.id.text);
				editText.setGravity(Gravity.NO_GRAVITY);
			ImageButton calendarButton = (ImageButton) retval.findViewById(R.id.calendar_button);
			calendarButton.setImageResource(R.drawable.ic_monochrome_photos_black_24dp);
			calendarButton.setColorFilter(context.getResources().getColor(R.color.selector_search), PorterDuff.Mode.SRC_IN);
				calendarButton.setOnClickListener(getForm().getScannerOnClickListener(this));
				imageButton = calendarButton;
		} else { // regular
				// Basically its the same as EditText
				AppCompatEditText editText = new AppCompatEditText(context);
				retval = editText;
				this.editText = editText;
		}
			updateView(null);
		}
		this.editText.setTextColor(context.getResources().getColor(R.color.values_text));
		// The location-insert action mode is attached only to editable fields.
		if (!readOnly)
			InsertLocationActionModeCallback.setUp(this.editText, getForm(), this);
		return retval;
	}

	/**
	 * Inflates a RichEditText with its button bar, makes this field its focus listener so the bar
	 * toggles with focus, and binds the standard controller. The fullscreen button opens the
	 * form's web editor with the current HTML.
	 */
	private View initRTEView(int layoutId, Context context) {
		View view = getLayoutInflater(context).inflate(layoutId, null);
		this.editText = (RichEditText) view.findViewById(R.id.editor);
		this.editText.setOnFocusChangeListener(this);
		View buttonBar = (richTextButtonBar = view.findViewById(R.id.editor_bar));
		RichTextController
				.standardInstance(((RichEditText) editText), buttonBar);
		richTextButtonBar.findViewById(R.id.edit_fullscreen)
				.setOnClickListener(v -> 	getForm().openWebRTE(TextField.this.getValue().toString(), TextField.this));
		if (showScanButton()) {
			View scanCodeButton = richTextButtonBar.findViewById(R.id.scan_code);
			scanCodeButton.setVisibility(View.VISIBLE);
			scanCodeButton.setOnClickListener(getForm().getScannerOnClickListener(this));
		}
		return view;
	}

	private void showRichTextButtonsAnimated() {
		richTextButtonBar.setVisibility(View.VISIBLE);
		// Starts the bar 100 pixels to the right and slides it back into place with deceleration.
		richTextButtonBar.setX(100);
		richTextButtonBar.animate().translationX(0).setInterpolator(new DecelerateInterpolator(2)).start();
	}

	private View richTextButtonBar;

	/**
	 * Expects editText to be assigned already; parent is passed only for prefix/suffix layouts,
	 * whose labels it fills from HTML.
	 */
	protected void updateView(View parent) {
		if (parent != null) {
			((TextView) parent.findViewById(R.id.prefix)).setText(fromHtml(prefix));
			((TextView) parent.findViewById(R.id.suffix)).setText(fromHtml(suffix));
		}
		this.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		if (maxLength != 0) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		if (readOnly)
			editText.setKeyListener(null);
		if (type.equals("text") || type.equals("project")) {
			// make single-line if value doesn't have newlines (otherwise it looks bad)
			if (!value.toString().contains("\r") && !value.toString().contains("\n")) {
				editText.setSingleLine(true);
				editText.setMaxLines(1);
			}
		}
		// Number and summation fields are single-line, and editable ones get signed-integer input.
		// Numbers also allow decimals unless maxLength is 10, so maxLength 0 accepts 1.5,
		// maxLength 10 accepts only whole numbers, and summation never does.
		if (isNumber() || type.equals("summation"))
		{
			editText.setSingleLine(true);
				if (!readOnly) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				if (maxLength != 10 && !type.equals("summation"))
				editText.setInputType(editText.getInputType() | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
		}
		if (password) {
			if (!readOnly)
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		if (renderHtml) {
			setRichText(value, editText);
			editText.setLinkTextColor(context.getResources().getColor(R.color.accent));
			// Read-only rich text gets a link movement method so links inside it can be tapped.
			if (readOnly)
				editText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			editText.setText(valueToCharSequence(value));
		}
		// The mask watcher exists only for editable fields; focus loss and setValue use it to
		// clear text that doesn't fit the mask.
		if (inputMask != null && !readOnly) {
			maskWatcher = TextMaskWatcher.init(inputMask, editText, this);
		}
	}

	private void setRichText(FieldValue valueToSet, TextView editText) {
		Spanned retval = fromRichHtml(valueToSet.toString());
		editText.setText(retval);
		RichTextParser.getInstance().loadImagesAndRefreshTextView(retval, editText);
	}

	protected CharSequence valueToCharSequence(FieldValue strValue) {
		String retval = strValue.toString();
		// Normalizes line endings, so "a\r\nb\rc" becomes "a\nb\nc".
		return retval.replace("\r\n", "\n").replace("\r", "\n");
	}

	@Override
	public void setForeColor(int foreColor) {
		editText.setTextColor(foreColor);
	}

	@Override
	public String getStringRepresentation() {
		// A missing prefix or suffix becomes empty, but both separating spaces remain, so prefix
		// "$" with no suffix gives "$ " + base + " ".
		return (prefix == null ? "" : prefix) + " " + super.getStringRepresentation() + " "
				+ (suffix == null ? "" : suffix);
	}

	@Override
	public FieldValue getValue() {
		// Before the view exists the stored value is returned; after that the widget is the
		// source, and rich fields are serialized back to HTML.
		if (this.editText == null)
			return super.getValue();
		FieldValue retval = null;
		if (renderHtml) {
			Spanned spnValue = (Spanned) editText.getText();
			String strValue = RichTextParser.getInstance().toHTML(spnValue);
			Log.d("RichTextParser", name + " to: " + strValue);
			retval = new FieldValue(strValue);
		} else {
			retval = new FieldValue(editText.getText().toString());
		}
		return retval;
	}

	@Override
	public void setValue(FieldValue value) {
		// The old value is captured before the base update so that value-change actions run only
		// when the text really changes; setting "5" over "5" runs nothing.
		FieldValue oldValue = this.value;
		super.setValue(value);
	if (this.editText != null && value != null)
	{
		if (this.renderHtml)
		setRichText(value, editText);
			else if (this.password && readOnly)
			{
			final PasswordTransformationMethod passwordTransformationMethod =
					PasswordTransformationMethod.getInstance();
			CharSequence maskedPassword = passwordTransformationMethod
					.getTransformation(value.toString(), editText);
				// The editor keeps the real text and the transformation masks the display. It is set
				// again, because ReadOnlyField's setSingleLine(false) clears the one from updateView.
				editText.setText(this.valueToCharSequence(value));
				editText.setTransformationMethod(passwordTransformationMethod);
			}
		else this.editText.setText(this.valueToCharSequence(value));
		if (maskWatcher != null)
			maskWatcher.clearIfInvalid(editText);
	}
		if (value != null && !value.toString().equals(oldValue.toString()))
			onValueChangeActions.perform();
	}

	@Override
	public ActionSeries getOnValueChange() {
		// The focus listener is attached lazily, the first time an uninitialised action series is
		// requested; getOnFocus and getOnLoseFocus do the same.
		if (onValueChangeActions.isNotInitialised() && (editText != null))
			editText.setOnFocusChangeListener(this);
		return super.getOnValueChange();
	}

	/**
	 * Runs the first clickable span under the cursor only when the cursor is strictly inside it:
	 * for a span from 5 to 10, a cursor at 7 triggers it but 5 or 10 does not.
	 */
	protected void handleLinksOnFocus(View view) {
		Spanned spnValue = (Spanned) editText.getText();
		int clickLoc = editText.getSelectionStart();
		ClickableSpan[] links = spnValue.getSpans(clickLoc, clickLoc, ClickableSpan.class);
		boolean isInSpan = (links.length != 0)
				&& (clickLoc < spnValue.getSpanEnd(links[0])
				&& clickLoc > spnValue.getSpanStart(links[0]));
		if (isInSpan) // clicked on a span, perform the action
			links[0].onClick(view);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if ((maskWatcher != null) && !hasFocus) {
			maskWatcher.clearIfInvalid(editText);
		}
		if (renderHtml && richTextButtonBar != null) {
			richTextButtonBar.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			hideTitleToShowRichToolbar();
			if (hasFocus) {
				handleLinksOnFocus(view);
				showRichTextButtonsAnimated();
			} else
				richTextButtonBar.setVisibility(View.GONE);
		}
		// On losing focus, value-change actions run if the editor text differs from the stored
		// value. The stored value is then overwritten with the editor's plain text before the
		// focus or lose-focus actions run.
		String editTextValue = editText.getText().toString();
		if (!hasFocus && !editTextValue.equals(value.toString())) {
			onValueChangeActions.perform();
		}
		value = new FieldValue(editTextValue);
		if (hasFocus)
			onFocusActions.perform();
		else
			onLoseFocusActions.perform();
	}

	@Override
	public ActionSeries getOnFocus() {
		if (onFocusActions.isNotInitialised() && (editText != null))
			editText.setOnFocusChangeListener(this);
		return onFocusActions;
	}

	@Override
	public ActionSeries getOnLoseFocus() {
		if (onLoseFocusActions.isNotInitialised() && (editText != null))
			editText.setOnFocusChangeListener(this);
		return onLoseFocusActions;
	}

	@Override
	protected LinearLayout wrapView(View innerView) {
		LinearLayout retval = null;
		// The multiline wrapper is used only in two-column layouts; every other case falls back to
		// the base wrapper.
		if (!isSingleColumnLayout() && isMultiline()) {
			retval = (LinearLayout) getLayoutInflater(innerView.getContext()).inflate(
					R.layout.field_wrapper_for_multiline_text, null);
			retval.addView(innerView, new LinearLayout.LayoutParams(-1, -2));
		} else // single line fields are drawn ok by base class
		{
			retval = super.wrapView(innerView);
		}
		// Tapping anywhere in the wrapper moves focus to the editor while it is enabled.
		retval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editText.isEnabled())
					editText.requestFocus();
			}
		});
		return retval;

	}

	/**
	 * A field counts as multiline when it has no length limit, is editable and isn't a summation.
	 */
	protected boolean isMultiline() {
		return this.maxLength == 0 && !readOnly && !type.equals("summation");

	}

	public boolean isNumber() {
		return "number".equals(type);
	}

	@Override
	public void setEnabled(boolean b) {
		if (editText != null) {
			editText.setEnabled(b);
		}
		if (imageButton != null) {
			imageButton.setEnabled(b);
		}
	}

	@Override
	public boolean isEnabled() {
		return editText != null && editText.isEnabled();
	}
}
