/*
 * Lets the user create or edit a rich-text note attachment. `onCreate` settles which attachment is
 * being edited, and `prepareView` binds the title, editor and unrestricted checkbox, filling them
 * from that attachment. OK calls `attach`, which converts the editor content to HTML and builds a
 * `Note` carrying the attachment's id. A note with both title and text empty is sent back through
 * `startNoteDialog` after a warning toast. Any other note goes to `addNoteExecute`. The view
 * fields are lateinit and set only in `prepareView`, which `onCreateDialog` runs before the OK
 * button can call `attach`.
 */
package com.fenmemex.mobilecore.form.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.commonsware.cwac.richedit.RichEditText
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.Attachment
import com.fenmemex.mobilecore.form.Note
import com.fenmemex.mobilecore.rte.RichTextController
import com.fenmemex.mobilecore.rte.RichTextParser

/**
 * Create Rich Text note from the RTE
 *
 */
open class NoteDialog : BaseAttachDialog() {
    /**
     * Never null after `onCreate`; it is written into the saved state so the same attachment is
     * restored when the dialog is recreated.
     */
    lateinit var attachment: Attachment
    /**
     * These three views are assigned only in `prepareView`, and `attach` reads them, so calling
     * `attach` first throws `UninitializedPropertyAccessException`.
     */
    lateinit var inputTitle: EditText
    lateinit var inputText: EditText
    lateinit var unrestrictedBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments. If neither holds an attachment, an empty note with id
        // of 0 is used.
        var parcelable = savedInstanceState?.getParcelable<Attachment>("attachment")

        if (parcelable == null)
            parcelable = arguments?.getParcelable("attachment")

        this.attachment = parcelable ?: emptyAttachment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("attachment", attachment)
    }

    fun prepareView(context: Context): View {

        val factory =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = factory.inflate(R.layout.note_dialog, null)

        inputTitle = view.findViewById(R.id.title)
        inputText = view.findViewById(R.id.editor)
        unrestrictedBox = view.findViewById(R.id.unrestricted)
        val richTextButtonBar = view.findViewById<View>(R.id.editor_bar)
        // The formatting bar is visible only while the editor has focus.
        inputText.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus -> richTextButtonBar.visibility = if (hasFocus) View.VISIBLE else View.GONE }
        // The editor in note_dialog must be a `RichEditText`, or this cast throws
        // `ClassCastException`.
        RichTextController.standardInstance(inputText as RichEditText, richTextButtonBar)
        val fullscreenEditor = richTextButtonBar.findViewById<View>(R.id.edit_fullscreen)
        // Hides the fullscreen editing button, so editing stays inside the dialog.
        fullscreenEditor.visibility = View.GONE
        inputText.setHint(R.string.text_hint)

        // An id of 0 means a new note, so the fields stay blank. The dialog title also depends
        // on this.
        if (this.attachment.id != 0) {
            inputTitle.setText(this.attachment.title)
            // convert any HTML formatting into a spanned string for insertion
            val spannedHtmlString = RichTextParser.getInstance().fromHTML(this.attachment.text)
            // If the stored HTML cannot be parsed, the user sees a toast and the raw stored text
            // is shown unformatted instead.
            if (spannedHtmlString == null) {
                toast(R.string.unable_parse_rich)
                inputText.setText(this.attachment.text)
            } else {
                RichTextParser.getInstance().loadImagesAndRefreshTextView(spannedHtmlString, inputText)
                inputText.setText(spannedHtmlString)
            }
            unrestrictedBox.isChecked = this.attachment.isUnrestricted
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view: View = prepareView(requireContext())

        val builder = AlertDialog.Builder(requireContext())
        builder
                .setTitle(if (attachment.id == 0) R.string.add_note_title else R.string.edit_note_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    attach()
                }
                .setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }

    fun attach() {
        val textHTML = RichTextParser.getInstance().toHTML(inputText.text)
        val title = inputTitle.text.toString()
        // The note keeps the original id, so an edited note is submitted with the same id.
        val note = Note(attachment.id, textHTML)
        note.isUnrestricted = unrestrictedBox.isChecked
        note.title = title
        // The note is treated as empty only when both are empty. For example, editing note 5 and
        // clearing both fields reopens the dialog with `Note(5, "")`, while a title with no text
        // is still submitted.
        if ("" == textHTML && "" == title) {
            toast(R.string.empty_note_warning)
            startNoteDialog(note)
        } else {
            addNoteExecute(note)
        }
    }

    //
    // CALLBACKS
    //

    internal open fun addNoteExecute(attachment: Note) {
        form?.addNoteExecute(attachment)
    }

    internal open fun startNoteDialog(attachment: Attachment) {
        form?.startNoteDialog(attachment)
    }

    companion object {
        /**
         * A null attachment is stored as null in the arguments, so `onCreate` falls back to
         * `emptyAttachment()`.
         */
        fun newInstance(attachment: Attachment?): NoteDialog {
            val dialog = NoteDialog()
            val args = Bundle()
            args.putParcelable("attachment", attachment)
            dialog.arguments = args
            return dialog
        }

        /**
         * Id 0 is the marker for a new note, checked in `prepareView` and `onCreateDialog`.
         */
        fun emptyAttachment() = Note(0, "")
    }
}
