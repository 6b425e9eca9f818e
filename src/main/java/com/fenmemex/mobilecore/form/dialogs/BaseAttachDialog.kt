package com.fenmemex.mobilecore.form.dialogs

import android.net.Uri
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment

import com.fenmemex.mobilecore.form.Attachment
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.fields.AttachmentField

open class BaseAttachDialog : DialogFragment() {

    /**
     * The form is looked up by the "form" tag on every access. It is null when no fragment manager
     * exists or the fragment under that tag is not a FormFragment.
     */
    open val form: FormFragment?
        get() {
            val fragmentManager = fragmentManager
            if (fragmentManager != null) {
                val fragment = fragmentManager.findFragmentByTag("form")
                if (fragment is FormFragment) {
                    return fragment
                }
            }

            return null
        }

    /**
     * @param attachment attached attachment
     * Attach file to field value or to form according to fieldId
     * @param fieldId must be field id, 0 of attachment
     */
    internal open fun attachExecute(attachment: Attachment, fieldId: Int, selectedUri: Uri = Uri.EMPTY) {
        val field = findAttachmentField(fieldId)
        // Uri.EMPTY means no uri was chosen and is passed on as null.
        form?.attachExecute(attachment, field, if (selectedUri == Uri.EMPTY) null else selectedUri)
    }

    /**
     * @param fieldId must be field id, 0 of attachment
     * @return Form field by its id, or null if it is not an AttachmentField
     */
    open fun findAttachmentField(fieldId: Int): AttachmentField? {
        val form = form
        if (form != null) {
            val field = form.findFieldById(fieldId)
            if (field != null) {
                // A field of another type gives null, the same as no field at all.
                return field as? AttachmentField
            }
        }

        return null
    }

    internal open fun toast(@StringRes resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val ATTACHMENT_KEY = "attachment"
        const val FIELD_ID_KEY = "filedId"
    }
}
