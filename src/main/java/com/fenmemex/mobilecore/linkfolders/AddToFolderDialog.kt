/*
 * Asks the user to confirm adding a named record to quick links and, on yes, sends the name,
 * record id and table id through QuickLinksAPI on a background thread. newInstance packs these
 * values into the fragment arguments, onCreate copies them into fields, and onCreateDialog builds
 * the message from the name.
 */
package com.fenmemex.mobilecore.linkfolders

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.fenmemex.mobilecore.R

import java.util.concurrent.Executors

class AddToFolderDialog : DialogFragment() {

    companion object {
        const val NAME = "NAME"
        const val RECORD_ID = "RECORD_ID"
        const val TABLE_ID = "TABLE_ID"

        @JvmStatic
        fun newInstance(name: String?, id: Int, linkType: LinkType): AddToFolderDialog {
            val dialog = AddToFolderDialog()
            dialog.arguments = Bundle().apply {
                putString(NAME, name)
                putInt(RECORD_ID, id)
                // Report and view links map to fixed table ids, while item links supply their own.
                putInt(TABLE_ID, when(linkType) {
                    is ItemLink -> linkType.tableId
                    is ReportLink -> 11
                    is ViewLink -> 209
                })
            }

            return dialog
        }
    }

    var recordId = 0
    var tableId = 0
    var api = QuickLinksAPI()
    var name = ""
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        name = arguments?.getString(NAME) ?: name
        // getInt returns 0 for a missing key, so the fallback applies only when arguments is null.
        recordId = arguments?.getInt(RECORD_ID) ?: recordId
        tableId = arguments?.getInt(TABLE_ID) ?: tableId
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
            = AlertDialog.Builder(requireContext())
        .setMessage(getString(R.string.add_smth_to_quick_links, name))
        .setPositiveButton(android.R.string.yes) { _, _ -> upload() }
        .setNegativeButton(android.R.string.no, null)
        .create()

    private fun upload() {
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            api.createLink(name, recordId, tableId)
        }
        // shutdown lets the submitted upload finish before the thread stops; the result of
        // createLink is ignored.
        executor.shutdown()
    }


}
