/*
 * Shows a dialog with title and URL inputs and, on OK, passes them to QuickLinksAPI.createLink on
 * a background thread. One TextWatcher re-runs validation after every edit in either field, so the
 * OK button is enabled only while both fields are non-empty. onStart repeats that check once the
 * dialog's buttons exist, after filling an empty URL field from the clipboard. The callback given
 * to createLink reports RESULT_FIRST_USER, with no data, to the target fragment through
 * onActivityResult.
 */
package com.fenmemex.sbmmobile.wcfolders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenmemex.mobilecore.form.fields.UrlField
import com.fenmemex.mobilecore.linkfolders.QuickLinksAPI
import com.fenmemex.sbmmobile.R
import java.util.concurrent.Executors

class AddLinkDialog : DialogFragment() {

    private val api = QuickLinksAPI()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.add_link_dialog, null)
        val title = view.findViewById<EditText>(R.id.title)
        val url = view.findViewById<EditText>(R.id.editor)
        // The same listener instance is attached to both fields and always reads both EditTexts,
        // so editing either one re-checks the pair.
        val onTextChangedListener = OnTextChangedListener {
            validate(title, url)
        }
        title.addTextChangedListener(onTextChangedListener)
        url.addTextChangedListener(onTextChangedListener)

        val alert = AlertDialog.Builder(requireContext())
            .setTitle(R.string.attach_url)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                upload(title.text.toString(), url.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        return alert
    }

    /**
     * AlertDialog.getButton returns null until the dialog has been created, so the first
     * enable/disable can only take effect here. The URL is filled first so that clipboard text
     * counts toward validity.
     */
    override fun onStart() {
        super.onStart()
        val alert = dialog as? AlertDialog
        if (alert != null) {
            val title = alert.findViewById<EditText>(R.id.title)
            val url = alert.findViewById<EditText>(R.id.editor)
            url?.let { setDefaultUrl(it) }
            if (title != null && url != null) {
                validate(title, url)
            }
        }
    }

    private fun setDefaultUrl(editText: EditText) {
        // Only an empty field is filled, so text the user typed or that was restored is not
        // overwritten when onStart runs again.
        if (editText.text.isEmpty()) {
            editText.setText(UrlField.getUrlFromClipBoard(editText.context))
        }
    }

    private fun validate(title: EditText, url: EditText) {
        // Only emptiness is checked: title "Docs" with an empty URL disables OK, while a single
        // space in each field enables it.
        val valid = title.text.isNotEmpty() && url.text.isNotEmpty()
        enablePositiveButton(valid)
    }

    private fun enablePositiveButton(enable: Boolean) {
        val alert = dialog as? AlertDialog
        if (alert != null) {
            val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            // During onCreateDialog the button does not exist yet, so this call does nothing; the
            // check in onStart covers that case.
            if (positiveButton != null) {
                positiveButton.isEnabled = enable
            }
        }
    }

    private fun upload(title: String, url: String) {
        // Each upload gets a new single-thread executor. Calling shutdown right after submit still
        // lets the queued task run, and the thread then ends.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit(Runnable {
            api.createLink(title, url = url) {
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_FIRST_USER, null)
            }
        })
        executor.shutdown()
    }

    class OnTextChangedListener(val validate: () -> Unit) : TextWatcher {
        override fun afterTextChanged(s: Editable?) = validate()

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    companion object {
        fun newInstance() = AddLinkDialog()
    }
}
