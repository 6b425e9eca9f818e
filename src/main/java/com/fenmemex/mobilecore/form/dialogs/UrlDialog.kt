/*
 * A dialog that lets the user enter or edit a link attachment: an address, a title and, when the
 * link isn't tied to a form field, two flags. newInstance packs the attachment, field id and
 * default value into arguments. onCreate restores them from saved state or arguments, or builds an
 * empty link. onCreateDialog inflates the view through prepareView, and OK runs attach. attach
 * builds a fresh attachment and either hands it to attachExecute or reopens the dialog when no
 * address was typed. A field id of 0 means the link belongs to no field.
 */
package com.fenmemex.mobilecore.form.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.Attachment
import com.fenmemex.mobilecore.form.FieldAttachment
import com.fenmemex.mobilecore.form.fields.AttachmentField

open class UrlDialog : BaseAttachDialog() {
    /**
     * 0 means a free-standing link. Any other value produces a FieldAttachment and hides both
     * checkboxes.
     */
    internal var fieldId: Int = 0
    lateinit var attachment: Attachment
    internal var defaultValue: String = ""
    lateinit var inputText: EditText
    lateinit var asImageBox: CheckBox
    lateinit var unrestrictedBox: CheckBox
    lateinit var inputTitle: EditText

    companion object {

        const val DEFAULT_VAL = "defaultValue"

        fun newInstance(attachment: Attachment?, field: AttachmentField? = null, defaultValue: String): UrlDialog {
            val f = UrlDialog()
            val args = Bundle()
            args.putParcelable("attachment", attachment)
            // The "filedId" key must match the one read in onCreate and written in
            // onSaveInstanceState. With no field, 0 is stored.
            args.putInt("filedId", field?.fieldId ?: 0)
            args.putString(DEFAULT_VAL, defaultValue)
            f.arguments = args
            return f
        }

        /**
         * The id is 0, which onCreateDialog treats as a new link and so shows the attach title
         * rather than the edit title.
         */
        fun emptyUrlAttachment(fieldId: Int, defaultValue: String): Attachment {
            val a = if (fieldId != 0) {
                val a = FieldAttachment(0, Attachment.Type.LINK)
                a.fieldId = fieldId
                a
            } else {
                Attachment(0, Attachment.Type.LINK)
            }
            a.url = defaultValue
            return a
        }

        fun newAttachment(attachment: Attachment, fieldId: Int): Attachment {
            // Only the id, author and authorId are carried over. attach sets the url, title and
            // flags afterwards.
            val newAttach = if (fieldId == 0) Attachment(attachment.id, Attachment.Type.LINK) else FieldAttachment(attachment.id, Attachment.Type.LINK, fieldId)
            newAttach.author = attachment.author
            newAttach.authorId = attachment.authorId
            return newAttach
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments, and arguments win over the current value.
        defaultValue = savedInstanceState?.getString(DEFAULT_VAL) ?: arguments?.getString(DEFAULT_VAL) ?: defaultValue
        // A non-null saved bundle always yields an Int, so arguments supply the id only when there
        // is no saved state.
        fieldId = savedInstanceState?.getInt("filedId") ?: arguments?.getInt("filedId") ?: fieldId
        attachment = savedInstanceState?.getParcelable("attachment")
                ?: arguments?.getParcelable("attachment")
                        ?: emptyUrlAttachment(fieldId, defaultValue)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("attachment", attachment)
        outState.putInt("filedId", fieldId)
        outState.putString(DEFAULT_VAL, defaultValue)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This must run before attach can be used, because it assigns the lateinit view fields.
        val view = prepareView(requireContext())
        return AlertDialog.Builder(requireContext())
                .setTitle(if (attachment.id == 0) R.string.attach_url else R.string.edit_url_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    attach()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    open fun startUrlDialog(attachment: Attachment, fieldId: Int) {
        val field = findAttachmentField(fieldId)
        form?.startUrlDialog(attachment, field)
    }

    fun attach() {
        val url = inputText.text.toString()
        val newAttach = newAttachment(attachment, fieldId)
        newAttach.url = if (url.startsWith("http")) url else "http://$url"
        newAttach.title = inputTitle.text.toString()
        // The flags are copied only for free-standing links, matching the checkboxes that
        // prepareView shows.
        if (fieldId == 0) {
            newAttach.isShowImage = asImageBox.isChecked
            newAttach.isUnrestricted = unrestrictedBox.isChecked
        }
        // A missing address reopens the dialog with what was entered
        if (url.isEmpty() || url == "http://" || url == "https://") {
            toast(R.string.empty_url_warning)
            startUrlDialog(newAttach, fieldId)
        } else {
            attachExecute(newAttach, fieldId)
        }
    }

    fun prepareView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.url_dialog, null)
        inputTitle = view.findViewById(R.id.title)
        inputText = view.findViewById(R.id.editor)
        asImageBox = view.findViewById(R.id.as_image)
        unrestrictedBox = view.findViewById(R.id.unrestricted)

        inputTitle.setText(attachment.title)

        // An empty url leaves the editor's text as it was inflated.
        if (!TextUtils.isEmpty(attachment.url)) {
            inputText.setText(attachment.url)
        }
        // A field-bound link hides the flags, so their stored values are never shown or changed
        // here.
        if (fieldId != 0) {
            asImageBox.visibility = View.GONE
            unrestrictedBox.visibility = View.GONE
        } else {
            asImageBox.isChecked = attachment.isShowImage
            unrestrictedBox.isChecked = attachment.isUnrestricted
        }


        return view
    }
}
