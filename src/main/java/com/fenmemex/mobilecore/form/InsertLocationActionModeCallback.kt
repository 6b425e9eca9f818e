/*
 * Adds an insert-location entry to a text view's insertion action mode and, when it is tapped,
 * asks the form to pick a location for the bound input. setUp installs the callback on the
 * TextView. onCreateActionMode then adds the item and keeps a reference to it, and
 * onActionItemClicked matches clicks against that item by title.
 */
package com.fenmemex.mobilecore.form

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.fenmemex.mobilecore.R

class InsertLocationActionModeCallback(
    val formFragment: FormFragment,
    val inputable: Inputable
): ActionMode.Callback {

    private var customMenuItem: MenuItem? = null

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem?): Boolean {
        return if (item?.title == customMenuItem?.title) {
            formFragment.pickLocation(inputable)
            true
        } else {
            false
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // An order value of 9 places the entry after items with lower order values.
        customMenuItem = menu?.add(Menu.NONE, 0, 9, R.string.insert_location)
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {}

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

    companion object {

        @JvmStatic
        fun setUp(
            textView: TextView,
            form: FormFragment,
            field: Inputable
        ) {
            textView.customInsertionActionModeCallback =
                InsertLocationActionModeCallback(form, field)
        }
    }
}
