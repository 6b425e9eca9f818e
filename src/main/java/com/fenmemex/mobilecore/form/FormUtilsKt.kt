/*
 * Gathers extension helpers for the form screen. They filter transitions by visibility, open the
 * recorder and quick-link dialogs, build a popup of coordinate and address strings for a location,
 * find fields a text scanner may fill, and pick a click listener for scan actions. The location
 * helpers chain: createPopupMenu takes strings from getInsertList, which appends geocoded address
 * lines after the coordinate string. A picked entry is written into the target through setValue.
 * JvmName sets the generated Java class name to FormUtilsKt.
 */
@file:JvmName("FormUtilsKt")

package com.fenmemex.mobilecore.form

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.form.containers.Container
import com.fenmemex.mobilecore.form.controls.EditBoxControl
import com.fenmemex.mobilecore.form.fields.BinaryField
import com.fenmemex.mobilecore.form.fields.Field
import com.fenmemex.mobilecore.form.fields.MultiSelectionField
import com.fenmemex.mobilecore.form.fields.SelectionField
import com.fenmemex.mobilecore.form.fields.TextField
import com.fenmemex.mobilecore.form.recording.RecorderDialog
import com.fenmemex.mobilecore.linkfolders.AddToFolderDialog
import com.fenmemex.mobilecore.linkfolders.ItemLink
import java.io.IOException
import java.util.Locale

/**
 * In simple view only SHOW_ALWAYS transitions remain; otherwise every transition except HIDE
 * remains.
 */
fun List<Transition>.filterCurrent(isSimpleView: Boolean) = this.filterNot {
    if (isSimpleView) {
        it.showOption != FormItem.ShowOption.SHOW_ALWAYS
    } else {
        it.showOption == FormItem.ShowOption.HIDE
    }
}

fun FormFragment.openRecorderDialog() {
    // Nothing opens while fragmentManager is null.
    fragmentManager?.let {
        val dialog = RecorderDialog.newInstance()
        dialog.show(it, "dialog")
    }
}

fun FormFragment.openAddToQuickLinksDialog() {
    fragmentManager?.let {
        val dialog = AddToFolderDialog.newInstance(formTitle, recordId, ItemLink(tableId))
        dialog.show(it, "dialog")
    }
}

fun Location.createPopupMenu(view: View, target: Inputable): PopupMenu {
    val popup = PopupMenu(view.context, view)
    val popupMenu = popup.menu
    for (item in this.getInsertList()) {
        popupMenu.add(item)
    }
    // The chosen title text is written as is, and returning true marks the click as handled.
    popup.setOnMenuItemClickListener { menuItem ->
        target.setValue(menuItem.title.toString())
        true
    }
    return popup
}

/**
 * Locale.US keeps a dot as decimal separator so the comma stays unambiguous, e.g. 52.5 and 13.4
 * give 52.500000,13.400000.
 */
fun Location.doubleString() = String.format(Locale.US, "%.6f,%.6f", latitude, longitude)

fun Location.getInsertList(): List<String> {
    return mutableListOf(this.doubleString()).apply {
        // The coordinate string is always first, and addresses whose first line is null are
        // dropped.
        addAll(this@getInsertList.getAddressList().mapNotNull { it.getAddressLine(0) })
    }
}

private fun Location.getAddressList(): List<Address> {
    // getFromLocation blocks the calling thread and returns at most four results.
    val gcd = Geocoder(RunningApp.getContext(), Locale.getDefault())
    val addresses: List<Address>? = try {
        gcd.getFromLocation(
            this.latitude,
            this.longitude, 4
        )
    } catch (e: IOException) {
        Log.d("Location", "getAddressList", e)
        null
    } catch (e: IllegalArgumentException) {
        Log.d("Location", "getAddressList", e)
        null
    }
    // Lookup failures and empty results both give an empty list, so the caller only loses the
    // address entries.
    return if (addresses.isNullOrEmpty()) {
        arrayListOf()
    } else {
        addresses
    }
}

fun Container.findFieldsForTextScanner(): List<Inputable> {
    val list = findFormItems {
        (it is EditBoxControl || it is TextField || it.isSingleSelectionField()) && it.isEnabled && (it as? Field)?.isReadOnly == false
    }
    // Every matched item must implement Inputable for this cast to succeed.
    return list.map { it as Inputable }
}

fun FormItem.isSingleSelectionField(): Boolean {
    // Multi-selection and binary fields are excluded even though they are selection fields.
    return this is SelectionField && this !is MultiSelectionField && this !is BinaryField
}

fun FormFragment.prepareScannerOnClickListener(inputable: Inputable): View.OnClickListener? {
    // With both scanners enabled, a popup lets the user choose. With one enabled, the click opens
    // it directly, and with neither, no listener is returned.
    return if (FormItem.enableTextScanner && FormItem.enableBarCode) {
        View.OnClickListener {
            val wrapper = it.context
            val popup = PopupMenu(wrapper, it)
            popup.inflate(R.menu.scan)
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.add_codes -> this.openScanner(inputable)
                    R.id.add_text -> this.openTextScanner(inputable)
                }
                true
            }
            popup.show()
        }
    } else if (FormItem.enableTextScanner) {
        View.OnClickListener {
            this.openTextScanner(inputable)
        }
    } else if (FormItem.enableBarCode) {
        View.OnClickListener {
            this.openScanner(inputable)
        }
    } else {
        null
    }
}
