/*
 * Holds a field's attachments as an ordered list and derives text forms from it: a space-separated
 * title string, an order-independent comparison key, and a spannable with one clickable title per
 * line. The tmp flags set on attachments are read by hasTmp to tell whether any newly added
 * attachment remains.
 */
package com.fenmemex.mobilecore.form.fields;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.FieldAttachment;

import java.util.ArrayList;
import java.util.Collections;

public class AttachmentFieldValue extends FieldValue {

    private ArrayList<FieldAttachment> attachments = new ArrayList<>();

    /**
     * The live list is returned, so changes made by callers change this value.
     */
    public ArrayList<FieldAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<FieldAttachment> attachments) {
        this.attachments = attachments;
    }

    public void add(FieldAttachment attachment) {
        attachments.add(attachment);
    }

    public void remove(FieldAttachment attachment) {
        attachments.remove(attachment);
    }

    public boolean updateIfExists(FieldAttachment newAttachment) {
        // indexOf matches by equals, and the replacement keeps its position: [A, B, C] updated
        // with B' equal to B gives [A, B', C].
        int index = attachments.indexOf(newAttachment);
        if (index != -1) {
            attachments.remove(index);
            attachments.add(index,newAttachment);
            return true;
        }
        return false;
    }
    
    

    public void setFieldId(int fieldId) {
    	for (FieldAttachment attachment : attachments) {
			attachment.setFieldId(fieldId);
		}
    }

    @Override
    public String toString() {
        // Each title is followed by a space, so two titles a and b give "a b " and an empty list
        // gives "".
        String attachmentString = "";

        for (FieldAttachment attachment : attachments) {
            attachmentString += attachment.getTitle();
            attachmentString += " ";
        }

        return attachmentString;
    }

	/**
	 * Files are keyed by filename plus size or title, URLs by URL plus title unless compareSize is
	 * set; sorting makes the list order irrelevant. Example: files b.pdf of size 10 and a.png of
	 * size 5 with compareSize true give "a.png||5,b.pdf||10,".
	 */
	public String toComparableString(boolean compareSize) {
		ArrayList<String> strings = new ArrayList<String>();
		for (FieldAttachment attachment : attachments) {
            if (attachment.type == Attachment.Type.FILE) {
				strings.add(attachment.filename+"||"+(compareSize?attachment.fileSize:attachment.title));
			} else {
				strings.add(attachment.getUrl()+(compareSize?"":("||"+attachment.title)));
			}
		}
		Collections.sort(strings);
		String str = "";
		for (CharSequence chars : strings) {
			str+=chars+",";
		}
		return str;
	}

    @Override
    public boolean isEmpty() {
        return attachments.isEmpty();
    }

    public void setNoteText(String noteText) {
        // The note text is stored in the inherited name field.
        this.name = noteText;
    }

    Spannable toSpannableString() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        for (int i = 0; i < attachments.size(); i++) {
            FieldAttachment attachment = attachments.get(i);

            int spanStart = stringBuilder.length();
            stringBuilder.append(attachment.getTitle());
            int spanEnd = stringBuilder.length();

            ClickableSpan span = new MyClickableSpan(attachment);

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link; a
            // newline separates entries, with none after the last.
            stringBuilder.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (i < attachments.size() - 1) {
                stringBuilder.append("\n");
            }

        }

        return SpannableString.valueOf(stringBuilder);
    }

    private class MyClickableSpan extends ClickableSpan {

        private FieldAttachment attachment;

        MyClickableSpan(FieldAttachment attachment) {
            this.attachment = attachment;
        }

        @Override
        public void onClick(View widget) {
            // Tapping a title opens that attachment's URL using the tapped view's context.
            attachment.openURL(widget.getContext());
        }
    }

	public boolean hasTmp() {
		// Returns true at the first tmp attachment and false for an empty list.
		for (FieldAttachment fieldAttachment : attachments) {
			if(fieldAttachment.isTmp()){
				return true;
			}
		}
		return false;
	}

}
