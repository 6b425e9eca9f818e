/*
 * Bottom sheet listing the fields of a TextScannerViewModel. Tapping one assigns it through the
 * view model and closes the sheet, cancelling calls cancelAssign, and both paths clear
 * chooserIsOpened. The view model is taken from the target fragment's scope in onAttach, so it is
 * shared with that fragment. Shown without a target, the sheet inflates an empty list and sets no
 * callback.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.Inputable

class FieldSelectorDialogFragment : BottomSheetDialogFragment() {

    companion object {

        @JvmStatic
        fun show(fragmentManager: FragmentManager): FieldSelectorDialogFragment {
            val fragment = FieldSelectorDialogFragment()
            fragment.show(fragmentManager, "dialog")
            return fragment
        }

        @JvmStatic
        fun show(fragment: Fragment): FieldSelectorDialogFragment {
            val fragmentDialog = FieldSelectorDialogFragment()
            fragmentDialog.setTargetFragment(fragment, 0)
            // If the fragment has no FragmentManager, nothing is shown, but the unshown dialog is
            // still returned.
            fragment.fragmentManager?.run { fragmentDialog.show(this, "dialog") }
            return fragmentDialog
        }
    }

    var viewModel: TextScannerViewModel? = null
    var onItemSelected: ((field: Inputable) -> Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val fr = targetFragment
        fr?.let {
            viewModel = ViewModelProviders.of(it).get(TextScannerViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ocr_fields_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val vm = viewModel
        if (vm != null) {
            val list = requireView().findViewById<RecyclerView>(R.id.list)
            list.apply { adapter = ORCFieldsAdapter(vm.fields) }

            // Replaces any onItemSelected set by the caller, since this runs once the view exists.
            onItemSelected = {
                vm.assign(it)
                vm.chooserIsOpened = false
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        viewModel?.cancelAssign()
        viewModel?.chooserIsOpened = false
    }

    private inner class ORCFieldsAdapter(private val list: List<Inputable>) :
            RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(LayoutInflater.from(parent.context), parent)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = list[position].display
            // The tag carries the bound field to the click listener, which each ViewHolder sets
            // once in its init block.
            holder.text.tag = list[position]
        }

        override fun getItemCount() = list.size
    }

    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.ocr_filed_list_item, parent, false)) {
        internal val text: TextView = itemView.findViewById(R.id.text)

        init {
            text.setOnClickListener {
                onItemSelected?.invoke(text.tag as Inputable)
                // Dismissing after a pick does not count as a cancel, so onCancel and cancelAssign
                // run only when the user cancels the sheet.
                dismiss()
            }
        }
    }
}
