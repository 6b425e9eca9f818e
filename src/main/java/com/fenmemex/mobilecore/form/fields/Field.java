/*
 * Base form field holding name, id, label, type, the required and read-only flags, a FieldValue
 * and three ActionSeries that subclasses fire on value change, focus and loss of focus. createView
 * stores the context, builds the inner view through createInnerView (a cyan TextView here,
 * overridden by subclasses), wraps it with wrapView and then sets the title. Title-related calls
 * need the wrapper, so they are guarded or must follow createView. getValue never returns null.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

import java.util.List;

public class Field extends FormItem implements Inputable {
	ReadOnlyWrapper onStringRepresentationChangedListener;
	boolean required;
	String helpText;
	boolean readOnly;

	FieldValue value = new FieldValue("");
	Context context;
	boolean colon = true;// display ":" after title by default

	View.OnClickListener showHelpTextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The help text is rendered as HTML, with "(readonly)" appended for read-only fields.
			builder.setMessage(
					Html.fromHtml(helpText + (readOnly ? "(readonly)" : ""))).setTitle(display)
					.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		}
	};
	protected ActionSeries onValueChangeActions = new ActionSeries();
	protected ActionSeries onFocusActions = new ActionSeries();
	protected ActionSeries onLoseFocusActions = new ActionSeries();
	int fieldId;

	public int getFieldId() {
		return fieldId;
	}

	public Field(String name, int fieldId, String label, String type) {
		super();
		this.name = name;
		this.fieldId = fieldId;
		this.display = label;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String toString() {
		// For example id 7 holding "abc" with type "text" gives "7) abc/text".
		return fieldId + ") " + value + "/" + type;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getHelpText() {
		return helpText;
	}

	// Field methods
	public void setRequired(boolean required) {
		this.required = required;
		// context is set by createView just before the wrapper exists, so the title is redrawn
		// only once the view is built.
		if (this.context != null) {
			updateTitle();
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isRequired() {
		return required;
	}
	
	public boolean isEmptyRequired() {
		return isRequired() && isEmpty();
	}

	public void setValue(FieldValue value) {
		// null is ignored, so the stored value keeps its previous non-null content.
		if (value != null) {
			this.value = value;
		}
	}

	// Inner stuff

	private View innerView;
	private LinearLayout wrapper;

	public View createInnerView(Context context) {
		TextView view = new TextView(context);
		view.setText(toString());
		view.setBackgroundColor(Color.CYAN);
		return view;
	}

	public View createView(Context context) {
		this.context = context;
		View inner = createInnerView(context);
		innerView = inner;
		wrapper = wrapView(inner);
		updateTitle();
		return wrapper;
	}

	public void updateTitle() {
		TextView view = (TextView) wrapper.findViewById(R.id.title);
		// The required mark is requested only for fields that are not read-only.
		updateTitleText(view, required && !isReadOnly(), isEmpty(), colon);
		// The help listener is added only when there is help text and is never removed here.
		if ((helpText != null) && !helpText.equals("")) {
			view.setOnClickListener(showHelpTextListener);
		}
	}

	public void setDisplayColon(boolean colon) {
		this.colon = colon;
	}
	
	public void setDisplay(String display) {
		super.setDisplay(display);
		if(wrapper!=null)
			updateTitle();
	}

	@Override
	public View getView() {
		return innerView;
	}

	@Override
	public View getWrappedView() {
		return wrapper;
	}

	@Override
	public void setBackColor(int color) {
		if (innerView != null) {
			innerView.setBackgroundColor(color);
		}
	}

	public FieldValue getValue() {
		return (value != null) ? value : new FieldValue("");
	}

	public boolean isEmpty() {
		// Going through getValue lets subclasses answer from live view state, such as the switch
		// in BinaryField.
		return getValue().isEmpty();
	}
	
	public void setValue(String v) {
		setValue(new FieldValue(v));
	}
	
	@Override
	public ActionSeries getOnValueChange() {
		return onValueChangeActions;
	}

	@Override
	public ActionSeries getOnFocus() {
		return onFocusActions;
	}

	@Override
	public ActionSeries getOnLoseFocus() {
		return onLoseFocusActions;
	}

	public String getStringRepresentation() {
		return value != null ? value.toString() : "";
	}

	protected void hideTitleToShowRichToolbar() {
		View title = wrapper.findViewById(R.id.title);
		// Each call toggles the title between shown and gone.
		if (title.getVisibility() == View.VISIBLE) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The list must not be empty, or get(0) throws; the first default item found wins.
	 */
	protected FieldValue getItemsDefaultValue(List<FieldValue> items) {
		// returns default value from items or first one if we do not have any
		// default item
		for (FieldValue value : items) {
			if (value instanceof SingleSelectionFieldValue&&((SingleSelectionFieldValue) value).isDefault) {
				return value;
			}
		}
		// if for some reason we don't have default item return first in the list
		return items.get(0);
	}
	
	@Override
	public boolean showInSimpleMode() {
		// With ShowOption.NONE the field appears in simple mode only when it is required.
		return showOption == ShowOption.NONE? isRequired() : super.showInSimpleMode();
	}

}
