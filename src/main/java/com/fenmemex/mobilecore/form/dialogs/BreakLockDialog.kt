/*
 * Shows the message of a JsonAnswerException and lets the user break a lock or back out. show
 * builds the dialog through newInstance, which puts the message into arguments, and onCreate reads
 * it from there. Break lock finds the fragment tagged "form", adds "&breaklock=1" under
 * "appendURL" to that fragment's arguments and reloads it. Cancelling, by button or by dismissing,
 * pops the back stack instead.
 */
package com.fenmemex.mobilecore.form.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.JsonAnswerException
import com.fenmemex.mobilecore.form.FormFragment

class BreakLockDialog : DialogFragment() {
    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        message = arguments?.getString(ARG_MSG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
                .setTitle(activity?.title)
                .setMessage(message)
                .setPositiveButton(R.string.break_lock) { _, _ ->
                    form?.apply {
                        // Inside apply, arguments is the form fragment's bundle, not this
                        // dialog's, so loadForm sees the extra parameter.
                        arguments?.putString("appendURL", "&breaklock=1")
                        loadForm()
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> fragmentManager?.popBackStack() }
                .create()
    }

    /**
     * The elvis keeps the result Unit when no fragment manager is attached.
     */
    override fun onCancel(dialog: DialogInterface) = fragmentManager?.popBackStack() ?: Unit

    private val form: FormFragment?
        get() = fragmentManager?.findFragmentByTag("form") as FormFragment?

    companion object {

        const val ARG_MSG = "arg_msg"

        fun newInstance(jsonAnswerException: JsonAnswerException): BreakLockDialog {
            return BreakLockDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_MSG, jsonAnswerException.message)
                }
            }
        }

        @JvmStatic
        fun show(jsonAnswerException: JsonAnswerException, fragmentManager: FragmentManager?): Unit? {
            // Returns null without showing anything when fragmentManager is null.
            return fragmentManager?.let { newInstance(jsonAnswerException).show(it, "dialog") }
        }
    }
}
