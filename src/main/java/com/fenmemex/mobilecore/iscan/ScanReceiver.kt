/*
 * Connects a scanner to a form. start opens a ScannerInterface, sets output mode 1 and registers
 * for scan-result broadcasts. Each result's "value" extra becomes a titled note on the form, or a
 * toast is shown when notes cannot be added. stop must only follow start, since scanner is
 * lateinit and the receiver must already be registered.
 */
package com.fenmemex.mobilecore.iscan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.Note

class ScanReceiver(private val formFragment: FormFragment) : BroadcastReceiver() {
    lateinit var scanner: ScannerInterface

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == RES_ACTION) {
            val value = intent.getStringExtra("value")
            if (!formFragment.canAddNote()) {
                Toast.makeText(context, R.string.cant_add_note, Toast.LENGTH_SHORT).show()
            } else {
                val note = Note(value)
                note.title = context.getString(R.string.scanned_to_note_title)
                formFragment.addNoteExecute(note)
            }
        }
    }

    fun start(context: Context) {
        scanner = ScannerInterface(context)
        scanner.open()
        scanner.setOutputMode(1)

        context.registerReceiver(this, intentFilter)
    }

    fun stop(context: Context) {
        scanner.close()
        context.unregisterReceiver(this)
    }

    companion object {
        private const val RES_ACTION = "android.intent.action.SCANRESULT"
        /**
         * The getter builds a new IntentFilter on every access.
         */
        private val intentFilter: IntentFilter get() = IntentFilter(RES_ACTION)
    }
}
