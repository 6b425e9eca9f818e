/*
 * Holds the state of an OCR text-scanner screen. The user draws rectangles (blocks) over a camera
 * preview, and after `capture` each block is recognised on a background executor. The result is
 * matched against a selection field's items and later pushed into form fields by `setFieldValues`.
 * Every list edit goes through `modifyData`, and `state` (Preview or Captured) decides whether
 * recognition runs. Templates of block positions are stored as JSON in shared preferences;
 * `setTemplateData` must run before `selectDefaultTemplate` or `saveNewTemplate` so the project
 * and transition ids are set.
 */
package com.fenmemex.mobilecore.ocr

import android.content.SharedPreferences
import android.graphics.Rect
import android.preference.PreferenceManager
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.form.Inputable
import com.fenmemex.mobilecore.form.fields.SelectionField
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue
import com.fenmemex.mobilecore.form.fields.ValueToSearch
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * The preference listener is registered only on the first `getTextRecogniser` call and
 * unregistered in `onCleared`.
 */
class TextScannerViewModel(
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
        RunningApp.getContext()
    )
) : ViewModel(), SharedPreferences.OnSharedPreferenceChangeListener {

    val data = MutableLiveData<List<Block>>(listOf())
    val state = MutableLiveData<TextScannerState>(Preview)
    val textRecogniserLiveData = MutableLiveData<TextRecogniser>()

    private var projectId: Int = 0
    private var transitionId: Int = 0
    private var title = ""

    var templates: List<Template> = listOf()
    var fields: List<Inputable> = listOf()
    var chooserIsOpened = false

    private var template: Template? = null
    private var defaultTemplate: Template? = null


    private val flashInfo = MutableLiveData(FlashInfo.Unknown)
    private var recogniserRequested = false

    /**
     * These hold the last list posted by `modifyData` and the `data.value` it was built from, so a
     * second edit made before that post is delivered builds on the posted list instead of losing
     * it.
     */
    private var pendingBase: List<Block>? = null
    private var pendingData: List<Block>? = null

    /**
     * The recogniser is ended on a background thread. If it was never posted, nothing is ended.
     */
    override fun onCleared() {
        super.onCleared()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        Executors.newSingleThreadExecutor().submit {
            textRecogniserLiveData.value?.end()
        }
    }

    val dataLiveData: LiveData<List<Block>> = data

    /**
     * A null state is reset to Preview before it is returned, so observers never see null.
     */
    val stateLiveData: LiveData<TextScannerState>
        get() {
            if (state.value == null) {
                state.value = Preview
            }
            return state
        }

    fun getTextRecogniser(): LiveData<TextRecogniser> {
        if (textRecogniserLiveData.value == null && !recogniserRequested) {
            recogniserRequested = true
            preferences.registerOnSharedPreferenceChangeListener(this)
            // The recogniser is created once, off the main thread, and posted when ready; a second
            // call (the camera starts at start and at resume) waits for the same one.
            Executors.newSingleThreadExecutor().submit {
                val textRecogniser = TextRecogniser()
                textRecogniserLiveData.postValue(textRecogniser)
            }
        }
        return textRecogniserLiveData
    }

    /**
     * This returns false when the list itself is null, not only when it has blocks.
     */
    fun isEmpty() : Boolean = data.value?.isEmpty() ?: false


    fun setDefaultTemplate(rect: Rect, field: Inputable?) {
        modifyData { add(Block(rect, NoData, field)) }
    }

    /**
     * In Captured state the resized block is recognised again. Otherwise the same list is reposted
     * so observers redraw the new rectangle.
     */
    fun resize(block: Block, size: Rect) {

        block.rect = size.toUnsigned()

        if (state.value is Captured) {
            recogniseAsync(block)
        } else {
            data.postValue(data.value)
        }
    }

    fun add(rect: Rect) {
        val size = 30

        // selections that are too small are ignored
        if (abs(rect.height()) <= size || abs(rect.width()) <= size) {
            data.postValue(data.value)
            return
        }

        // `sort` swaps edges so that left <= right and top <= bottom. The block reaches `data`
        // only inside `recogniseAsync`, which skips it unless the state is Captured.
        rect.sort()
        recogniseAsync(Block(rect, NoData))
    }

    fun remove(block: Block) {
        modifyData { remove(block) }
    }

    /**
     * A field belongs to at most one block: the block that held it loses the field and is removed
     * before this block takes it. A selection match is then tried for the new pairing.
     */
    private fun assign(block: Block, field: Inputable?) {
        val previous = data.value?.firstOrNull { it.field == field }
        previous?.field = null

        modifyData {
            previous?.let { remove(it) }
            block.field = field
            if (!contains(block)) {
                add(block)
            }
            findSelectionValue(block)
        }
    }

    /**
     * This targets the first block without a field, which is the selection waiting for a field
     * choice.
     */
    fun assign(field: Inputable?) {

        data.value?.firstOrNull { it.field == null }?.let {
            assign(it, field)
        }

    }

    fun cancelAssign() {
        data.value?.firstOrNull { it.field == null }?.let {
            remove(it)
        }
    }

    /**
     * Captured keeps the recogniser's latest bitmap, and all existing blocks are recognised
     * against it.
     */
    fun capture() {

        state.value = Captured(textRecogniserLiveData.value?.latestBitmap)

        data.value?.let {
            recogniseAsync(*it.toTypedArray())
        }
    }

    /**
     * This cancels recognition in flight and clears every result while keeping the rectangles and
     * their fields.
     */
    fun restartPreview() {
        state.value = Preview

        textRecogniserLiveData.value?.cancel()
        data.value?.forEach { it.result = NoData }
        data.postValue(data.value)
    }


    /**
     * Each call gets its own single-thread executor, and the state is checked per block. After
     * `restartPreview`, blocks not yet started are skipped. Each block is marked InProgress and
     * added before its slow recognition so the view can show it as pending.
     */
    fun recogniseAsync(vararg block: Block) {
        Executors.newSingleThreadExecutor().submit {
            block.forEach {
                if (state.value is Captured) {
                    Log.d("OCR", "recognise block $it  h ${it.rect.height()} w ${it.rect.width()}")
                    it.result = InProgress

                    modifyData {
                        if (!contains(it)) {
                            add(it)
                        }
                    }

                    recognise(it)
                }
            }
        }
    }

    /**
     * The block's rect is sorted in place. Without a posted recogniser the result is left as it
     * was. If the state left Captured during recognition, the result is reset so stale text does
     * not appear over the live preview.
     */
    private fun recognise(block: Block) {

        val rect = block.rect
        rect.sort()

        textRecogniserLiveData.value?.let {
            block.result = it.recogniseRect(rect)
            findSelectionValue(block)
        }
        if (state.value !is Captured) {
            // to make sure
            block.result = NoData
        }
        data.postValue(data.value)
    }


    /**
     * Selection fields get the matched item or, failing that, a ValueToSearch built from the
     * trimmed text. Other fields get the raw, untrimmed text. Blocks whose result is not Text are
     * skipped.
     */
    fun setFieldValues() {

        data.value?.forEach { block ->
            if (block.result is Text) {

                block.field?.let { field ->

                    if (field is SelectionField) {
                        field.value = (block.result as Text).value
                            ?: ValueToSearch((block.result as Text).text?.trim().toString())

                    } else {
                        (block.result as Text).text?.let {
                            field.setValue(it)
                        }
                    }
                }

            }
        }
    }


    /**
     * The match is trimmed and case-insensitive, so " Open " matches an item named "open". With no
     * local match on a searchable field, a background search takes the first
     * SingleSelectionFieldValue that is neither empty nor flagged isMoreThan250, stores it, and
     * reposts the list.
     */
    private fun findSelectionValue(block: Block) {
        val result = block.result
        val field = block.field
        if (result is Text && field is SelectionField) {
            val text = result.text?.trim().toString()
            if (text.isEmpty()) return

            val value = field.items.firstOrNull {
                it.name.trim().equals(text, ignoreCase = true)
            }

            result.value = value

            if (value == null && field.isSearchable) {

                // try to search
                Executors.newSingleThreadExecutor().submit {

                    val form = field.form
                    form?.dependenciesManager?.getSelections(field, text)?.get(field.fieldId)
                        ?.firstOrNull {
                            it is SingleSelectionFieldValue && it.isEmpty.not() && it.isMoreThan250.not()
                        }?.let {
                            result.value = it
                            data.postValue(data.value)
                        }
                }
            }
        }
    }


    /**
     * Only the languages key matters. The running recogniser gets the new language string without
     * being recreated.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if ("text_scanner_languages" == key) {
            Executors.newSingleThreadExecutor().submit {
                textRecogniserLiveData.value?.resetLanguages(
                    LanguagesViewModel.getLanguagesString()
                )
            }
        }
    }

    /**
     * The values are kept only if all three are non-null; otherwise the earlier values stay.
     */
    fun setTemplateData(title: String?, projectId: Int?, transitionId: Int?) {
        if (title != null && projectId != null && transitionId != null) {
            this.title = title
            this.projectId = projectId
            this.transitionId = transitionId
        }
    }

    /**
     * This runs only while no template has been chosen. It picks the first template whose project
     * and transition ids match the ones from `setTemplateData`.
     */
    fun selectDefaultTemplate() {

        if (defaultTemplate == null && template == null) {

            defaultTemplate = templates.firstOrNull { it.projectId == projectId && it.transitionId == transitionId }
            selectTemplate(defaultTemplate)
        }
    }

    /**
     * The blocks are rebuilt from the template. Entries whose fieldName matches no current field
     * are dropped. Each Rect is copied, so resizing a block leaves the template's rect unchanged.
     * A null template just clears the list.
     */
    fun selectTemplate(t: Template?) {
        template = t

        modifyData {
            clear()
            template?.list?.forEach { templateRect ->
                fields.firstOrNull { it.name == templateRect.fieldName }?.let { field ->
                    add(Block(Rect(templateRect.rect), NoData, field))
                }
            }

        }

    }

    /**
     * This posts directly, bypassing `modifyData`'s pending bookkeeping.
     */
    fun clearTemplate() {
        template = null
        data.postValue(listOf())
    }

    fun loadTemplates() {
        templates = parseTemplates(preferences.getString("ocr_templates", null))
    }

    fun storeTemplates() {
        preferences.edit().putString("ocr_templates", toJson(templates)).apply()
    }

    fun isSelected(t: Template): Boolean {
        return t == template
    }

    fun getTemplateState(): TemplateState {

        if (data.value.isNullOrEmpty()) return TemplateState.NoChanges

        if (template == null) return TemplateState.New(title)

        if (isTemplateModified()) {
            return TemplateState.Modified(template?.name ?: title)
        }

        return TemplateState.NoChanges
    }

    /**
     * The selected template is compared with one rebuilt from the current blocks under its own
     * name and ids. Any moved rect, changed field, or added or removed assigned block counts as
     * modified.
     */
    private fun isTemplateModified(): Boolean {
        val t = template ?: return false
        return t != templateFromData(t.name, t.projectId, t.transitionId)
    }

    /**
     * Only blocks with a field are kept. A missing display text or name becomes "".
     */
    private fun templateFromData(name: String, projectId: Int, transitionId: Int): Template? {
        return data.value?.let { blocks ->
            Template(
                name,
                blocks.filter { it.field != null }
                    .map { block ->
                        TemplateRect(
                            block.field?.display ?: "",
                            block.field?.name ?: "",
                            block.rect
                        )
                    },
                projectId,
                transitionId
            )

        }
    }

    fun saveNewTemplate(name: String) {
        templateFromData(name, projectId, transitionId)?.let {
            saveNewTemplate(it)
        }
    }


    private fun saveNewTemplate(t: Template) {

        val list = templates.toMutableList()
        list.add(t)
        templates = list

        storeTemplates()
    }

    /**
     * The old entry is removed and a new one is appended, built under the given name with the
     * current project and transition ids.
     */
    fun updateTemplate(name: String) {
        template?.let {
            val list = templates.toMutableList()
            list.remove(it)
            templates = list

            saveNewTemplate(name)
        }
    }

    fun deleteTemplate(t: Template) {
        val list = templates.toMutableList()
        list.remove(t)
        templates = list

        storeTemplates()

        if (template == t) {
            template = null
        }
    }


    /**
     * For example, `remove(a)` posts [b], and then `add(c)` runs before the post lands.
     * `data.value` is still the old list, which equals `pendingBase`, so c is added to [b] rather
     * than to the stale list. The lock keeps concurrent background edits from interleaving.
     */
    private fun modifyData(operation: MutableList<Block>.() -> Unit) {
        synchronized(this) {
            val current = data.value
            val base = if (pendingData != null && current === pendingBase) pendingData else current
            base?.toMutableList()?.apply {
                operation(this)
                pendingBase = current
                pendingData = this
                data.postValue(this)
            }
        }
    }

    fun getFlashInfo() = flashInfo

    /**
     * `postValue` does not change `value` at once. So Enabled posts Disabled, and the second check
     * still sees Enabled and does nothing. Unknown and NotAvailable are left unchanged.
     */
    fun toggleFlash() {

        if (flashInfo.value == FlashInfo.Enabled)
            flashInfo.postValue(FlashInfo.Disabled)

        if (flashInfo.value == FlashInfo.Disabled
            || flashInfo.value == FlashInfo.Available
        ) {
            flashInfo.postValue(FlashInfo.Enabled)
        }
    }

    /**
     * When the camera reports flash, an existing Enabled or Disabled choice is kept. A null report
     * changes nothing.
     */
    fun setFlashInfoFormCamera(available: Boolean?) {
        if (available == true) {

            flashInfo.postValue(when (flashInfo.value) {
                FlashInfo.Enabled, FlashInfo.Disabled -> flashInfo.value
                else -> FlashInfo.Available
            })

        } else if (available == false) {
            flashInfo.postValue(FlashInfo.NotAvailable)
        }
    }

    sealed class TemplateState {
        object NoChanges : TemplateState()
        class New(val name: String) : TemplateState()
        class Modified(val name: String?) : TemplateState()
    }

    enum class FlashInfo {
        Unknown, NotAvailable, Available, Enabled, Disabled
    }


    /**
     * Being a data class with var properties, a Block's equality follows its current rect, result
     * and field. `contains` and `remove` therefore match by value.
     */
    data class Block(
        var rect: Rect,
        var result: Result,
        var field: Inputable? = null
    ) {

        fun title(): String? = field?.display

        /**
         * A matched selection value takes precedence over the raw recognised text.
         */
        fun text(): String? {
            val result = result
            if (result is Text) {
                return result.value?.toString() ?: result.text
            }
            return null
        }

        /**
         * This is true while a selection field has no matched item, whether the result is missing
         * or the text found no match.
         */
        fun needsToBeResolved(): Boolean =
            field is SelectionField && (result as? Text)?.value == null

        fun assignedToSelection(): Boolean = field is SelectionField
    }

}
