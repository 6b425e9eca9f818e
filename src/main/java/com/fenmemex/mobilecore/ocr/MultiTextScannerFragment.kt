/*
 * Lets the user map text blocks read from a captured camera frame onto form fields, with the OCR
 * state kept in the viewModel it shares with BaseOCRFragment. Fields, title and ids given to
 * newInstance are pushed into the viewModel in onActivityCreated, which then loads templates. The
 * base class calls onStateChanged, onBlocksUpdated and showText as data changes. In Preview the
 * template button shows and rectangle drawing is off. In Captured the results list shows, drawing
 * is on, and an unassigned block opens the field selector. done first offers to save or update the
 * template.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.Inputable

class MultiTextScannerFragment : BaseOCRFragment() {

    /**
     * Set only by newInstance and read once in onActivityCreated; when it is null, fields are not
     * passed on and templates are not loaded.
     */
    private var fields: List<Inputable>? = null

    private var title: String? = null
    private var projectId: Int? = null
    private var transitionId: Int? = null

    companion object {

        /**
         * Assigns the private properties directly on the new instance instead of through an
         * arguments Bundle.
         */
        @JvmStatic
        fun newInstance(inputables: List<Inputable>, title: String, projectId: Int, transitionId: Int): MultiTextScannerFragment {
            val fragment = MultiTextScannerFragment()
            fragment.fields = inputables
            fragment.title = title
            fragment.projectId = projectId
            fragment.transitionId = transitionId
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_multi_text_scanner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.floatingTemplates)
                .setOnClickListener {
                    showTemplatesMenu()
                }

        requireView().findViewById<ImageButton>(R.id.clearButton)
                .setOnClickListener {
                    viewModel.clearTemplate()
                }

        (requireView().findViewById(R.id.cameraPreview) as CameraPreview).apply {
            onStartDrawRectangle = {
                showTutorial(false)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Template data is passed on even when any of the three values is null.
        viewModel.setTemplateData(title, projectId, transitionId)

        // An existing non-empty field list in the viewModel is kept rather than replaced by the
        // newInstance list; templates load either way.
        fields?.let { list ->
            if (viewModel.fields.isEmpty())
                viewModel.fields = list
            viewModel.loadTemplates()
        }
    }

    override fun initDefaultTemplate() {
        // The default template is applied only while the viewModel reports itself empty, so
        // existing blocks are not overwritten.
        if (viewModel.isEmpty())
            viewModel.selectDefaultTemplate()
    }

    override fun done() {
        // The dialog does not block, so super.done() runs right away and the button handlers act
        // later.
        saveTemplateDialog(viewModel.getTemplateState())
        super.done()
    }

    override fun onBlocksUpdated(blocks: List<TextScannerViewModel.Block>?) {
        super.onBlocksUpdated(blocks)

        requireView().findViewById<ImageButton>(R.id.clearButton).apply {
            // A null or empty block list hides the clear button; one or more blocks shows it.
            visibility = if (blocks?.isNotEmpty() == true) View.VISIBLE else View.GONE
        }
    }

    override fun onStateChanged(state: TextScannerState?) {
        super.onStateChanged(state)

        // Only Preview and Captured change the UI here; any other state leaves the views as the
        // base class set them.
        if (state is Preview) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingTemplates)
                    .apply {
                        visibility = View.VISIBLE
                    }

            requireView().findViewById<RecyclerView>(R.id.list).apply {
                visibility = View.GONE
            }

            requireView().findViewById<CameraPreview>(R.id.cameraPreview)?.drawingEnabled = false
            showTutorial(false)
        } else if (state is Captured) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingTemplates)
                    .apply {
                        visibility = View.GONE
                    }

            requireView().findViewById<RecyclerView>(R.id.list).apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<CameraPreview>(R.id.cameraPreview)?.drawingEnabled = true

            // In Captured the tutorial is shown only while the viewModel has nothing in it.
            if (viewModel.isEmpty())
                showTutorial(true)
            else
                showTutorial(false)
        }
    }

    override fun showText(blocks: List<TextScannerViewModel.Block>) {
        // Rows are ordered by the top edge of each block's rect, so a block at top 40 is listed
        // before one at top 120; blocks itself keeps its order.
        blocks.sortedBy { it.rect.top }.let { list ->
            val adapter = ORCResultsAdapter(list)

            requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        }

        // The first block with no field opens the field selector, but only when none is already
        // open; the flag is set before show so later showText calls do not open a second one.
        if (viewModel.state.value is Captured) {
            blocks.firstOrNull { it.field == null }?.
                    takeIf { viewModel.chooserIsOpened.not() }?.let {
                viewModel.chooserIsOpened = true
                FieldSelectorDialogFragment.show(this@MultiTextScannerFragment)
            }
        }
    }

    private fun saveTemplateDialog(templateState: TextScannerViewModel.TemplateState) {
        // With no changes nothing is asked and no dialog is built.
        if (templateState == TextScannerViewModel.TemplateState.NoChanges)
            return

        // Without an attached context no dialog is shown.
        context?.let { ctx ->
            val editText = EditText(ctx)
            val dialog = AlertDialog.Builder(ctx)
                    .setView(editText)
                    .setNegativeButton(android.R.string.no, null)

            // Modified offers to update the named template or save the edited name as a new one;
            // New offers only to save.
            when(templateState) {
                is TextScannerViewModel.TemplateState.Modified -> {
                    editText.setText(templateState.name)
                    dialog.setTitle(R.string.ocr_update_template)
                            .setPositiveButton(android.R.string.yes) { _, _ ->
                                viewModel.updateTemplate(editText.text.toString())
                            }
                            .setNeutralButton(R.string.ocr_save_as_new) { _, _ ->
                                saveTemplate(editText.text.toString())
                            }
                }
                is TextScannerViewModel.TemplateState.New -> {
                    editText.setText(templateState.name)
                    dialog.setTitle(R.string.ocr_save_template)
                            .setPositiveButton(android.R.string.yes) { _, _ ->
                                saveTemplate(editText.text.toString())
                            }
                }
                else -> {}
            }

            dialog.show()
        }
    }

    /**
     * Internal so that the template dialogs can call it as well as this class.
     */
    internal fun saveTemplate(name: String) {
        viewModel.saveNewTemplate(name)
    }

    private fun showTemplatesMenu() {
        TemplateSelectorDialogFragment.show(this)
    }

    /**
     * The non-null assertions throw at creation if the item layout lacks either view.
     */
    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.ocr_results_list_item, parent, false)) {
        internal val text: TextView = itemView.findViewById(R.id.value_text)!!
        internal val title: TextView = itemView.findViewById(R.id.title)!!
    }

    /**
     * Holds the sorted list from one showText call; each call binds a new adapter instead of
     * updating this one.
     */
    inner class ORCResultsAdapter(private val list: List<TextScannerViewModel.Block>) : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MultiTextScannerFragment.ViewHolder, position: Int) {
            holder.title.text = list[position].title()
            holder.text.text = list[position].text()
            // The bound block is stored as the view tag so the long-click handler reads the block
            // for the current binding after the holder is reused.
            holder.itemView.tag = list[position]

            holder.itemView.setOnLongClickListener {
                val block = it.tag as TextScannerViewModel.Block
                deleteBlockDialog(block, it.context)
                true
            }

            holder.text.setCompoundDrawablesWithIntrinsicBounds(getLeftDrawable(list[position]),
                                                                null,
                                                                null,
                                                                null);
        }

        /**
         * No icon for a block not assigned to a selection; an error icon tinted with the
         * required-label colour when it still needs resolving; otherwise an accent-tinted check.
         * Null also when the fragment has no context.
         */
        private fun getLeftDrawable(block: TextScannerViewModel.Block): Drawable? {
            return if (block.assignedToSelection()) {
                if (block.needsToBeResolved())
                    context?.let { getTintedDrawable(it, R.drawable.ic_error_outline_white_24dp, R.color.empty_required_label) }
                else
                    context?.let { getTintedDrawable(it, R.drawable.ic_check_vec, R.color.accent) }
            } else
                null
        }

        /**
         * Tints the drawable returned by ContextCompat; returns null if that drawable is null.
         */
        private fun getTintedDrawable(context: Context, @DrawableRes drawableResId: Int, @ColorRes colorResId: Int): Drawable? {
            return ContextCompat.getDrawable(context, drawableResId)?.apply {
                setTint(ContextCompat.getColor(context, colorResId))
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    fun deleteBlockDialog(block: TextScannerViewModel.Block, context: Context) {
        // The block is removed only when the user confirms; the message includes the block's
        // title.
        AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.ocr_delete_block, block.title()))
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    viewModel.remove(block)
                }
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    private fun showTutorial(show: Boolean) {
        // The label and progress bar always share one visibility.
        val visible = if (show) View.VISIBLE else View.GONE

        requireView().findViewById<TextView>(R.id.tutorialLabel)
                .apply { visibility = visible }

        requireView().findViewById<ProgressBar>(R.id.tutorialProgress)
                .apply { visibility = visible }
    }
}
