/*
 * A multiline text field for journal entries that shows earlier entries next to the input box.
 * History comes from one of two sources. One is a NotesContainer of attachments, supplied by
 * setNotes or built up by addNote. The other is an HTML history string rendered into the label
 * view. The notes container is given the form through setNotes or setForm, and getValueWithHistory
 * joins the history with the new text.
 */
package com.fenmemex.mobilecore.form.fields;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmemex.mobilecore.R;
import com.fenmemex.mobilecore.form.Attachment;
import com.fenmemex.mobilecore.form.FormFragment;
import com.fenmemex.mobilecore.form.containers.NotesContainer;
import com.fenmemex.mobilecore.rte.RichTextParser;

public class JournalField extends TextField {

    /**
     * Null means there is no history. Runs of "\r\r" are stored as "<br>".
     */
    private String historyValue;
    private View addComentLabel;
    private NotesContainer notes;
    private boolean sortNewestFirst;

    public JournalField(String dbname, int id, String title, String reasonTxt, boolean isFirstField) {
        super(dbname, id, title, reasonTxt, isFirstField);
    }

    @Override
    protected boolean isMultiline() {
        return true;
    }

    /**
     * A null or empty value clears the history, so the label is hidden and getValueWithHistory
     * returns only the value. For example, "a\r\rb" is stored as "a<br>b".
     */
    public JournalField setHistoryValue(String value) {
        if (value != null && !"".equals(value)) {
            this.historyValue = value.replace("\r\r", "<br>");
        } else {
            historyValue = null;
        }
        return this;
    }

    /**
     * This takes effect only if it is called before createInnerView, which reads the flag.
     */
    public JournalField setSortNewestFirst(boolean sortNewestFirst) {
        this.sortNewestFirst = sortNewestFirst;
        return this;
    }

    @Override
    public View createInnerView(Context ctx) {
        View textCtrl = super.createInnerView(ctx);
        LinearLayout container = (LinearLayout) getLayoutInflater(ctx).inflate(R.layout.journal_wrapper, null);
        addComentLabel = container.findViewById(R.id.journal);
        // The text control goes after the label already in the wrapper layout.
        container.addView(textCtrl);
        // In read-only mode the input and label are hidden, but notes are still added.
        if (readOnly) {
            textCtrl.setVisibility(View.GONE);
            addComentLabel.setVisibility(View.GONE);
        }
        // When sorting newest first, the notes are appended below the input; otherwise they are
        // inserted at index 0, above everything else.
        if (notes != null) {
            notes.setNewestFirst(sortNewestFirst);
            if (sortNewestFirst) {
                container.addView(notes.createView(ctx));
            } else {
                container.addView(notes.createView(ctx), 0);
            }
        } else {
            if (historyValue != null) {
                // Without notes, the label itself shows the rendered history. The cast requires
                // R.id.journal to be a TextView.
                CharSequence value = RichTextParser.getInstance().fromHTML(historyValue);
                addComentLabel.setVisibility(View.VISIBLE);
                ((TextView) addComentLabel).setText(value);
            } else {
                addComentLabel.setVisibility(View.GONE);
            }
        }
        return container;
    }

    /**
     * notes must be non-null whenever a form is already set. If no form is set yet, a later
     * setForm passes it along.
     */
    public void setNotes(NotesContainer notes) {
        this.notes = notes;
        if (getForm() != null) {
            notes.setForm(getForm());
        }
    }

    @Override
    protected void hideTitleToShowRichToolbar() {
        // Once the view exists, the label is toggled instead of the title.
        if (addComentLabel == null) {
            super.hideTitleToShowRichToolbar();
        } else {
            if (addComentLabel.getVisibility() == View.VISIBLE)
                addComentLabel.setVisibility(View.GONE);
            else
                addComentLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setForm(FormFragment form) {
        super.setForm(form);
        if (notes != null) {
            notes.setForm(form);
        }
    }

    /**
     * A container is created on first use with a name built from fieldId, for example
     * "journal_notes_7". A container created here gets the form only from a later setForm call.
     */
    public void addNote(Attachment attachment) {
        if (notes == null) {
            notes = new NotesContainer();
            notes.setName("journal_notes_" + fieldId);
        }
        notes.add(attachment);
    }

    /**
     * History first, then a newline, then the current value's submit string; without history,
     * only the submit string.
     */
    public String getValueWithHistory() {
        // For example, history "a<br>b" with value "c" gives "a<br>b\nc".
        if (historyValue == null) {
            return getValue().submitString();
        }
        return historyValue + "\n" + getValue().submitString();
    }
}
