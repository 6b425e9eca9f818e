/*
 * Shows a bottom sheet listing the OCR templates held by the target fragment's
 * TextScannerViewModel, where the user can pick a template or delete one. The companion show()
 * sets the target fragment, and onAttach uses it to fetch the shared view model. Without a target,
 * the view model stays null and the list is never filled. Tapping a row selects its template
 * through the view model and dismisses the sheet. A long press asks for confirmation, then removes
 * the template from both the view model and the adapter's own list.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.Inputable

class TemplateSelectorDialogFragment : BottomSheetDialogFragment() {
    var viewModel: TextScannerViewModel? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // targetFragment is the fragment passed to show(); using its ViewModel scope gives this
        // sheet the same TextScannerViewModel instance that fragment uses.
        val parentFragment = targetFragment
        if (parentFragment != null) {
            viewModel = ViewModelProviders.of(parentFragment).get(TextScannerViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ocr_fields_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel?.let {
            with(requireView().findViewById<RecyclerView>(R.id.list)) {
                // toMutableList gives the adapter its own list, so deletions can be applied to it
                // without modifying the view model's templates collection.
                adapter = ORCTemplatesAdapter(it.templates.toMutableList())
            }
        }
        with(requireView().findViewById<TextView>(R.id.textView)) {
            setText(R.string.ocr_select_template)
        }
    }

    private val noFiledColor by lazy {
        // Resolved once on first use, and falls back to plain red if the fragment has no context
        // at that moment.
        context?.let { ContextCompat.getColor(it, R.color.swipe_delete_start) } ?: Color.RED
    }

    // Template fields with no matching form field are shown struck through
    fun fieldsText(template: Template): CharSequence {
        // Each template field becomes its plain label when a form field with the same name exists,
        // otherwise a red struck-through span; joinTo separates entries with ", " by default.
        return template.list.joinTo(SpannableStringBuilder(), transform = { templateField ->
            (viewModel?.fields?.find { field: Inputable -> field.name == templateField.fieldName }?.let {
                templateField.label
            } ?: SpannableString(templateField.label).apply {
                setSpan(ForegroundColorSpan(noFiledColor), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StrikethroughSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            })
        })
    }

    fun deleteTemplateDialog(template: Template) {
        context?.let {
            AlertDialog.Builder(it)
                    .setMessage(it.getString(R.string.ocr_delete_template, template.name))
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        viewModel?.deleteTemplate(template)
                        // The adapter holds a separate list, so the row must also be removed here
                        // for the visible list to update.
                        val adapter = requireView().findViewById<RecyclerView>(R.id.list).adapter as? ORCTemplatesAdapter
                        adapter?.delete(template)
                    }
                    .setNegativeButton(android.R.string.no, null).show()
        }
    }

    inner class ORCTemplatesAdapter(private val list: MutableList<Template>) : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = list[position].name
            holder.fields.text = fieldsText(list[position])
            // Storing the template on the row view lets the click and long-click listeners read
            // the item currently bound rather than a captured position.
            holder.itemView.tag = list[position]
            holder.itemView.setOnLongClickListener { view ->
                val template = view.tag as Template
                deleteTemplateDialog(template)
                true
            }
            // A null view model treats every row as unselected, so all rows get the normal colour
            // and background.
            val isSelected = viewModel?.isSelected(list[position]) ?: false
            holder.text.setTextColor(resources.getColor(if (isSelected) R.color.nav_drawer_icons_selected else R.color.nav_drawer_icons))
            holder.itemView.setBackgroundResource(if (isSelected) R.drawable.bg_selected_list_item else R.drawable.nav_drawer_item_bg)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        fun delete(template: com.fenmemex.mobilecore.ocr.Template) {
            val indexOf = list.indexOf(template)
            // A template not found in the list is ignored, so repeating a delete does nothing.
            if (indexOf != -1) {
                list.removeAt(indexOf)
                notifyItemRemoved(indexOf)
            }
        }
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.ocr_templates_list_item,
            parent, false)) {
        internal val text: TextView = itemView.findViewById(R.id.title)
        internal val fields: TextView = itemView.findViewById(R.id.fields)

        init {
            // Set once per holder but reads the tag written at bind time, so a recycled holder
            // selects whichever template it now shows.
            itemView.setOnClickListener { view ->
                viewModel?.selectTemplate(view.tag as Template)
                dismiss()
            }
        }
    }

    companion object {
        @JvmStatic
        fun show(fragment: Fragment): TemplateSelectorDialogFragment {
            return TemplateSelectorDialogFragment().apply {
                // The target is set before the transaction runs, so it is available when onAttach
                // looks it up.
                setTargetFragment(fragment, 0)
                fragment.fragmentManager?.apply {
                    // If the fragment has no fragment manager, the sheet is created and returned
                    // but never shown.
                    show(this, "dialog")
                }
            }
        }
    }
}
