/*
 * Text input control whose EditText is built in createView from the stored settings (initial text,
 * single-line, password, optional input mask), optionally paired with a scanner button. Changes
 * are reported through onValueChange, which compares against the last seen text so value-change
 * actions fire only on a real change; it is called from setValue and, once a getter has installed
 * the focus listener, on losing focus. The focus and lose-focus series share that one listener.
 * getValue, isEmpty and the action getters dereference editText, so createView must run first.
 */
package com.fenmemex.mobilecore.form.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.FormItem;
import com.fenmemex.mobilecore.form.Inputable;
import com.fenmemex.mobilecore.form.InsertLocationActionModeCallback;
import com.fenmemex.mobilecore.form.TextMaskWatcher;
import com.fenmemex.mobilecore.form.logic.ActionSeries;

/**
 * Simple text input field
 * It supports some modes (see setter methods description)
 * 
 * @see #setMultiline(boolean)
 * @see #setPassword(boolean)
 *
 */
public class EditBoxControl extends Control implements Inputable, View.OnFocusChangeListener {

    //
    // Settings
    //
    String text;
    boolean password=false;
    boolean multiline=false;
    private String inputMask;

    //
    // Entities
    //
    private EditText editText;
    private View imageButton;
    TextMaskWatcher maskWatcher = null;

    protected ActionSeries onValueChangeActions = new ActionSeries();
    protected ActionSeries onFocusActions = new ActionSeries();
    protected ActionSeries onLoseFocusActions = new ActionSeries();

    public EditBoxControl(String name, String type) {
		super(name, type);
	}

    /**
     * Set the initial entered text
     * @param text text control initial value
     */
	public void setText(String text){
		this.text = text;
	}

    /**
     * Set the password mode (mask enter text fields)
     * @param password true, if text field should masked
     */
	public void setPassword(boolean password) {
		this.password = password;
	}

    /**
     * Set the multiline mode for the text field
     * @param multiline true, if field should support multiline text
     */
	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}
	
	/**
	 * Sets the default text input mask pattern for edit field.
	 */

	public void setInputMask(String inputMask) {
		this.inputMask = inputMask;
	}

	@Override
	public View createView(Context context) {
        View view;
        // In scan-button mode the date-field layout is reused: its calendar button gets a photo
        // icon tinted with the search selector colour and opens the form's scanner for this
        // control.
        if (FormItem.showScanButton()) {
            view = getLayoutInflater(context).inflate(R.layout.date_field, null);
            editText = view.findViewById(R.id.text);
            editText.setGravity(Gravity.NO_GRAVITY);
            imageButton = view.findViewById(R.id.calendar_button);
            ImageButton imageButton = (ImageButton) this.imageButton;
            imageButton.setImageResource(R.drawable.ic_monochrome_photos_black_24dp);
            imageButton.setColorFilter(context.getResources().getColor(R.color.selector_search), PorterDuff.Mode.SRC_IN);
            imageButton.setOnClickListener(getForm().getScannerOnClickListener(this));
        } else {
            editText = new EditText(context);
            view = editText;
        }
        
        // maskWatcher stays null when there is no mask, and that null is what setValue and
        // onFocusChange test before clearing invalid text.
        if (inputMask != null)
        	maskWatcher = TextMaskWatcher.init(inputMask, editText , this);
        
        // setText must have been called before this, because setTextToView calls replace on the
        // string.
        setTextToView(text);
        
        if (!multiline) {
            editText.setSingleLine(true);
            editText.setMaxLines(1);
        }
        
        // Password mode sets both the input type and the transformation method, so the typed
        // characters are masked.
        if (password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        InsertLocationActionModeCallback.setUp(editText, getForm(), this);
        // Returns the wrapper from wrapView, which also refreshes the title for the required and
        // empty state.
        return wrapView(view);
	}

	@Override
	public View getView() {
		return editText;
	}

	@Override
	public String getValue() {
		return editText.getText().toString();
	}

	@Override
	public void setValue(String display) {
		// Before createView the text is not stored in any view, but onValueChange still runs and
		// records the value as previousValue.
		if (editText != null) {
			setTextToView(display);
    		if (maskWatcher != null)
    			maskWatcher.clearIfInvalid(editText);
		}
        onValueChange(display);
    }

    /**
     * Line endings are normalised: "a\r\nb" and "a\rb" both become "a\nb".
     */
    private void setTextToView(String display) {
        //apply \n consistency across different Android versions
        editText.setText(display.replace("\r\n", "\n").replace("\r", "\n"));
    }

    @Override
	public boolean isEmpty() {
		return editText.getText() == null || editText.getText().toString().equals("");
	}

	@Override
	public boolean isEmptyRequired() {
		return isRequired() && isEmpty();
	}

	@Override
	public ActionSeries getOnValueChange() {
        if(onValueChangeActions.isNotInitialised())
           editText.setOnFocusChangeListener(this);
		return onValueChangeActions;
	}

    /**
     * Last text seen by onValueChange; it starts empty, so a first non-empty value counts as a
     * change.
     */
    String previousValue = "";
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (maskWatcher != null 
        		&& !hasFocus) {
        	maskWatcher.clearIfInvalid(editText);
        }
        String newTextValue = editText.getText().toString();
        if (!hasFocus) {
            onValueChange(newTextValue);
            onLoseFocusActions.perform();
        }
        else
            onFocusActions.perform();
    }

    /**
     * Perform value change actions, if necessary.
     * Actions will be performed if the new value differs from the previous one.
     * @param newTextValue text value to check
     */
    private void onValueChange(String newTextValue) {
        // Example: with previousValue "abc", setValue("abc") runs nothing, while setValue("abd")
        // runs the actions and stores "abd".
        if (!newTextValue.equals(previousValue)) {
            onValueChangeActions.perform();
        }
        previousValue = newTextValue;
    }

    @Override
    public ActionSeries getOnFocus() {
        if(onFocusActions.isNotInitialised())
            editText.setOnFocusChangeListener(this);
        return onFocusActions;
    }

    @Override
    public ActionSeries getOnLoseFocus() {
        if(onLoseFocusActions.isNotInitialised())
            editText.setOnFocusChangeListener(this);
        return onLoseFocusActions;
    }

    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        // The scanner button exists only in scan-button mode, so it is enabled or disabled
        // together with the field when present.
        if (imageButton != null)
            imageButton.setEnabled(enabled);
    }
}
