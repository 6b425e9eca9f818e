/*
 * Base form field whose value is a list of attachments, shown in an AttachmentContainer above an
 * add button. The field's AttachmentFieldValue and the container are kept in step: setValue and
 * createInnerView copy attachments into the container, addAndShow and onRemoved change both, and
 * delete, edit and cancel actions raised by the container are routed back to the field, with
 * delete and cancel firing the value-change actions. Subclasses supply the button title and the
 * add and edit behaviour.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.FieldAttachment;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.containers.AttachmentContainer;

public abstract class AttachmentField extends Field implements View.OnClickListener {
	
	/**
	 * When set, a required check treats the field as empty until at least one attachment added
	 * through addAndShow is still marked tmp.
	 */
	private boolean requireAppend = false;
	/**
	 * Locks the attachments copied in from the value against delete and edit; new ones can still
	 * be added.
	 */
	private boolean appendOnly;
	private boolean isMultiSelect;
	private View addButton;
	/**
	 * Remembered so attachment views created later by addAndShow can be recoloured.
	 */
	private int foreColor;
	private boolean foreColorSet;
	
	public AttachmentField(String name, int internalId, String display, String instructions) {
		super(name, internalId, display, instructions);
		attachmentContainer.setName("URL_field_attachment_container");
	}
	
	@Override
	public void setForm(FormFragment form) {
		super.setForm(form);
		if (attachmentContainer != null)
			attachmentContainer.setForm(form);
	}

	/**
	 * On delete the order is: the form's delete, removal from the container view, removal from the
	 * value, then the value-change actions, so listeners see the updated value.
	 */
	private AttachmentContainer attachmentContainer = new AttachmentContainer() {
		@Override
		public void deleteAttach(Attachment attachment) {
			AttachmentField.this.delete(attachment);
			removeAttach(attachment);
			AttachmentField.this.onRemoved(attachment);
			AttachmentField.this.onValueChangeActions.perform();
		}

		@Override
		public void editAttach(Attachment attachment) {
			AttachmentField.this.edit(attachment);
		}

		@Override
		public void cancelAttach(Attachment attachment) {
			super.cancelAttach(attachment);
			AttachmentField.this.onValueChangeActions.perform();
		}
	};

	@Override
	public void setValue(FieldValue value) {
		// The same value object returns early with no rebuild, so a value mutated in place is not
		// redrawn here.
		if (this.value == value) return;
		super.setValue(value);
		// The container is rebuilt only once its view exists; before that, createInnerView does
		// the copying.
		if (attachmentContainer != null && attachmentContainer.getView() != null) {
			attachmentContainer.removeAll();
			copyValueToContainer();
			attachmentContainer.refresh();
		}
		updateAddButtonVisibility();
	}

	@Override
	public View createInnerView(Context context) {
		copyValueToContainer();
		return attachmentContainer.createView(context);
	}

	private void copyValueToContainer() {
		if (value instanceof AttachmentFieldValue) {
			AttachmentFieldValue attachmentFieldValue = (AttachmentFieldValue) value;
			for (FieldAttachment attachment : attachmentFieldValue.getAttachments()) {
				// Read-only or append-only fields show their existing attachments locked.
				attachment.setCanDelete(!(isReadOnly()  || appendOnly));
				attachment.setCanEdit(!(isReadOnly() || appendOnly));
				attachment.setFieldId(getFieldId());
				attachmentContainer.add(attachment);
			}
		}
	}
	

	@Override
	protected LinearLayout wrapView(View v) {
		LinearLayout layout = (LinearLayout) getLayoutInflater(v.getContext())
				.inflate(R.layout.field_wrapper_for_multiline_text, null);
		layout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// addButton is only set here, so updateAddButtonVisibility does nothing before the view is
		// wrapped.
		addButton = layout.findViewById(R.id.attach_button);
		addButton.setOnClickListener(this);
		((TextView) addButton).setText(getAddButtonTitle());
		
		updateAddButtonVisibility();
		return layout;
	}
	
	@Override
	public void onClick(View v) {
		// readOnly is checked again here, not only through the button's visibility.
		if (!readOnly)
			add();
	}
	
	boolean shouldShowAddButton(){
		// Example: a writable single-select field holding one attachment is not empty, so the
		// button hides; once that attachment is removed it shows again.
		return !readOnly && (isMultiSelect || isEmpty());
	}
	
	protected abstract int getAddButtonTitle();

	protected abstract void add();
	
	protected void delete(Attachment attachment) {
		FormFragment form = getForm();
		form.deleteAttachExecute(attachment, this);
	}
	
	protected abstract void edit(Attachment attachment);

	public void addAndShow(Attachment attachment) {
		//first set properties and current model
		attachment.setCanDelete(!this.isReadOnly());
		attachment.setCanEdit(!this.isReadOnly());
		FieldAttachment fieldAttachment = (FieldAttachment)attachment;
		fieldAttachment.setFieldId(getFieldId());
		if (value != null && value instanceof AttachmentFieldValue) {
			AttachmentFieldValue attachmentFieldValue = (AttachmentFieldValue)value;
			// A match by equals is replaced in place without a tmp mark; a new attachment is
			// appended and marked tmp. If the value is not an AttachmentFieldValue, nothing is
			// stored, but visibility and actions still run.
			if(attachmentFieldValue.updateIfExists(fieldAttachment)){
				attachmentContainer.updateAndShow(attachment);				
			}else{
				attachmentFieldValue.add(fieldAttachment);
				attachmentContainer.addAndShow(attachment);
				fieldAttachment.setTmp(true);
			}
		}
		updateAddButtonVisibility();
	    // refresh the foreground color with new set fieldAttachment views:
        if(foreColorSet) {
            // New attachment views start without the colour, so it is applied again over the whole
            // view.
            setForeColor(foreColor);
        }
        onValueChangeActions.perform();
	}

	public void onRemoved(Attachment attachment) {
		FieldAttachment fieldAttachment = (FieldAttachment)attachment;
		// Clearing tmp stops hasTmp from counting this attachment for requireAppend.
		fieldAttachment.setTmp(false);
        if (value != null && value instanceof AttachmentFieldValue) {
			((AttachmentFieldValue)value).remove(fieldAttachment);
        }
        updateAddButtonVisibility();

	}

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);  //first set it for containing view (best effect if has the focus).
        final View wv = getWrappedView();
        if(wv!=null) {
            // Walks every child so the add button and each attachment row are enabled or disabled
            // along with the wrapper.
            setEnabledRecursive(wv, enabled);
        }
    }

    private static void setEnabledRecursive(final View tv, final boolean enabled) {
        tv.setEnabled(enabled);
        //recursively for childs:
        if(tv instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) tv;
            for (int i = 0; i < vg.getChildCount(); i++) setEnabledRecursive(vg.getChildAt(i), enabled);
        }

    }

    @Override
	public void setForeColor(int foreColor) {
	    super.setForeColor(foreColor);
        this.foreColor = foreColor;
        this.foreColorSet = true;
        View v = getView();
        if(v != null) {
            setForeColorRecursive(v, foreColor);
        }

	}

	private static void setForeColorRecursive(View v, int foreColor) {
		// Only leaf TextViews are recoloured, while groups are descended; the add button is a
		// TextView too, so its text colour changes as well.
		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for(int i = 0; i < vg.getChildCount(); i++) setForeColorRecursive(vg.getChildAt(i), foreColor);
		} else if (v instanceof TextView) {
			((TextView) v).setTextColor(foreColor);
		}
	}
	
	public void setMultiSelect(boolean isMultiSelect){
		this.isMultiSelect = isMultiSelect;
	}
	
	public void setRequireAppend(boolean requireAppend) {
		this.requireAppend = requireAppend;
	}

	public void setAppendOnly(boolean appendOnly) {
		this.appendOnly = appendOnly;
	}
	
	@Override
	public boolean isEmptyRequired() {
		if(requireAppend){
			// Existing attachments do not satisfy requireAppend; only tmp ones added through
			// addAndShow do.
			return !((AttachmentFieldValue)value).hasTmp();
		}
		return super.isEmptyRequired();
	}
	
	protected void updateAddButtonVisibility(){
		// GONE rather than INVISIBLE, so the hidden button takes no space.
		if(addButton!=null)
			addButton.setVisibility(shouldShowAddButton()?View.VISIBLE:View.GONE);
	}
	
}
