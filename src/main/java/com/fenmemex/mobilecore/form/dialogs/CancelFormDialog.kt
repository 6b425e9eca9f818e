/*
 * Shows a confirmation dialog before a form is closed. `newInstance` stores the offline flag in
 * the arguments, and `onCreate` reads it back. `prepareView` then uses the flag to pick the
 * message text. Choosing Leave finds the form fragment tagged "form" and calls `forceCancel` on
 * it, but only when that fragment is a `TransitionFormFragment`. The dialog's checkbox writes a
 * shared preference as soon as it is toggled, whichever button is then pressed.
 */
package com.fenmemex.mobilecore.form.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.TransitionFormFragment

/**
 * Close form confirmation dialog
 *
 */
open class CancelFormDialog : DialogFragment() {
    var offline = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both give false, so the online message is shown.
        offline = arguments?.getBoolean(OFFLINE_KEY) ?: false
    }

    fun prepareView(context: Context): View {
        val factory = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = factory.inflate(R.layout.cancel_form_dialog, null)

        val checkbox = view.findViewById<CheckBox>(R.id.ask_before_cancel)
        // The preference stores the inverse of the box: ticking it saves false under
        // "ask_before_cancel", and unticking it saves true again.
        checkbox.setOnCheckedChangeListener { btn, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(btn.context).edit().putBoolean("ask_before_cancel", !isChecked).apply()
        }

        // Only the offline case replaces the text; otherwise the layout's own message stays.
        if (offline)
            view.findViewById<TextView>(R.id.text).setText(R.string.cancel_form_alert_msg_offline)

        return view
    }

    /**
     * Stay has a null listener, so pressing it just dismisses the dialog and leaves the form open.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.cancel_form)
                .setView(prepareView(requireActivity()))
                .setPositiveButton(R.string.leave) { dialog, which -> cancelForm() }
                .setNegativeButton(R.string.stay, null)
        return builder.create()
    }

    /**
     * Does nothing and returns null when no fragment is tagged "form" or it is not a
     * `TransitionFormFragment`.
     */
    fun cancelForm() = transitionForm?.forceCancel()

    /**
     * Being open, this lookup can be replaced by subclasses; by default it searches this dialog's
     * fragment manager by the tag "form".
     */
    open val form: FormFragment?
        get() {
            val fm = fragmentManager
            return fm?.findFragmentByTag("form") as? FormFragment
        }

    private val transitionForm: TransitionFormFragment?
        get() = form as? TransitionFormFragment

    companion object {
        const val OFFLINE_KEY = "offline"

        fun newInstance(offline: Boolean): CancelFormDialog {
            val dialog = CancelFormDialog()
            val args  = Bundle()
            args.putBoolean(OFFLINE_KEY, offline)
            dialog.arguments = args
            return dialog
        }
    }
}
