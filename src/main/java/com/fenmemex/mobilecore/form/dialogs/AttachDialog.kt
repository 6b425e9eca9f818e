/*
 * Lets the user set an Attachment's title and, for attachments not tied to a field, its
 * show-as-image and unrestricted flags, then attach it or pick another file. newInstance puts the
 * attachment, a field id (0 when no field is given) and a selected Uri into arguments. onCreate
 * restores them, preferring saved state, and onSaveInstanceState writes them back. onCreateDialog
 * builds the view through prepareView. Its buttons copy the view state into the attachment and
 * pass it to the form fragment through attachExecute or startAttachChooser. A nonzero field id
 * hides the two flag boxes and leaves them unused.
 */
package com.fenmemex.mobilecore.form.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.Attachment
import com.fenmemex.mobilecore.form.fields.AttachmentField

class AttachDialog : BaseAttachDialog() {

    /**
     * These three views are set only in prepareView, so attach and changeFile rely on
     * onCreateDialog having run first.
     */
    lateinit var inputText: EditText

    lateinit var asImageBox: CheckBox

    lateinit var unrestrictedBox: CheckBox

    internal lateinit var attachment: Attachment

    /**
     * 0 means no field; any other value is looked up as an AttachmentField by the base class.
     */
    internal var fieldId: Int = 0

    /**
     * Uri.EMPTY means no file was picked; the base attachExecute passes it on as null.
     */
    internal var selectedUri: Uri = Uri.EMPTY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val attachment = savedInstanceState?.getParcelable<Attachment>(ATTACHMENT_KEY) ?: arguments?.getParcelable<Attachment>(ATTACHMENT_KEY)
        // An attachment is required: if neither saved state nor arguments hold one, creation fails
        // with NullPointerException.
        this.attachment = attachment ?: throw NullPointerException()
        this.fieldId = savedInstanceState?.getInt(FIELD_ID_KEY) ?: arguments?.getInt(FIELD_ID_KEY) ?: 0
        this.selectedUri = savedInstanceState?.getParcelable<Uri>(URI_KEY) ?: arguments?.getParcelable<Uri>(URI_KEY) ?: Uri.EMPTY
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(ATTACHMENT_KEY, attachment)
        outState.putParcelable(URI_KEY, selectedUri)
        outState.putInt(FIELD_ID_KEY, fieldId)
    }

    fun prepareView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialog = inflater.inflate(R.layout.attachment_dialog, null)

        inputText = dialog.findViewById(R.id.text_input)
        asImageBox = dialog.findViewById(R.id.as_image)
        unrestrictedBox = dialog.findViewById(R.id.unrestricted)

        val filenameView = dialog.findViewById<TextView>(R.id.filename)
        filenameView.text = attachment.filename

        // Field attachments don't use the flags, which matches attach copying them only when
        // fieldId is 0.
        if (fieldId != 0) {
            asImageBox.visibility = View.GONE
            unrestrictedBox.visibility = View.GONE
        }

        // When id is 0, the image box is guessed from the file name and any title is prefilled.
        // Otherwise the stored flags and title are shown.
        if (attachment.id == 0) {
            asImageBox.isChecked = isPossibleImage(attachment.filename)
            if (!TextUtils.isEmpty(attachment.title)) {
                inputText.setText(attachment.title)
                inputText.hint = attachment.filename
            } else {
                inputText.hint = attachment.getTitle()
            }
        } else {
            asImageBox.isChecked = attachment.isShowImage
            inputText.setText(attachment.getTitle())
            unrestrictedBox.isChecked = attachment.isUnrestricted
        }

        return dialog
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = prepareView(requireContext())

        val builder = AlertDialog.Builder(requireContext())
                .setTitle(if (attachment.id == 0) R.string.set_attachment_title else R.string.edit_attachment_title)
                .setView(dialog)
                .setPositiveButton(android.R.string.ok) { _, _ -> attach() }
        .setOnCancelListener { toast(R.string.canceled) }
                .setNeutralButton(R.string.change_file) { _, _ -> changeFile() }

        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        toast(R.string.canceled)
    }

    private fun changeFile() {
        // The typed title is stored before the chooser opens, so it travels with the attachment
        // handed to the form.
        attachment.setTitle(inputText.text.toString())
        startAttachChooser(fieldId, attachment)
    }

    private fun attach() {
        attachment.setTitle(inputText.text.toString())

        if (fieldId == 0) {
            attachment.isShowImage = asImageBox.isChecked
            attachment.isUnrestricted = unrestrictedBox.isChecked
        }

        attachExecute(attachment, fieldId, selectedUri)
    }

    private fun startAttachChooser(fieldId: Int, attachment: Attachment) {
        form?.startAttachChooser(fieldId, attachment)
    }

    fun isPossibleImage(filename: String): Boolean {
        // Only the lowercased ending is checked. For example, "Photo.JPG" becomes "photo.jpg",
        // which ends with "jpg" and gives true, while "notes.txt" matches none of the four
        // suffixes and gives false.
        val name = filename.toLowerCase()
        arrayOf("jpg", "png", "gif", "jpeg").forEach {
            if (name.endsWith(it)) return true
        }

        return false
    }

    companion object {
        const val URI_KEY = "uri"

        fun newInstance(attachment: Attachment, field: AttachmentField? = null, selectedUri: Uri? = Uri.EMPTY): AttachDialog {
            val fragment = AttachDialog()
            val args = Bundle()
            args.putParcelable(ATTACHMENT_KEY, attachment)
            // A missing field gives id 0, and a null Uri is stored as Uri.EMPTY, so onCreate finds
            // values for both keys.
            args.putInt(FIELD_ID_KEY, field?.fieldId ?: 0)
            args.putParcelable(URI_KEY, selectedUri ?: Uri.EMPTY)

            fragment.arguments = args
            return fragment
        }
    }
}
