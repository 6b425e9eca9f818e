/*
 * A bottom sheet for editing a statistics report's parameters, filters, sort order and
 * auto-reload, where every user change is sent to a view model taken from the target fragment.
 * show() records the target fragment, onViewCreated wires the chips, and onActivityCreated, which
 * the fragment lifecycle runs after onViewCreated, finds the view model and casts it to the
 * optional filter and sort interfaces. Each LiveData it observes redraws one group of chips, so
 * the view model stays the single source of the displayed values. Listeners set up earlier use
 * null-safe references, so taps made before a view model exists do nothing.
 */
package com.fenmemex.mobilecore.admin

import android.content.Context
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.DataPair
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.SortData
import com.fenmemex.mobilecore.admin.data.StatisticsParams
import com.fenmemex.mobilecore.admin.view.setUpMenu
import com.fenmemex.mobilecore.admin.view.showDateRangePicker
import com.fenmemex.mobilecore.kotlinextensions.observe
import kotlinx.android.synthetic.main.statistics_filter.view.*

class StatisticsFilterFragment : BottomSheetDialogFragment() {

    // Stays null if the target fragment is not a RuntimeStatisticsViewModelProvider, and then
    // every action in the sheet is ignored.
    var viewModel: RuntimeStatisticsViewModelInterface? = null
    // Same object as viewModel; null when viewModel does not implement the interface.
    var filterableViewModel: FilterableViewModel? = null
    var sortableViewModel: SortableViewModel? = null
    // Keys must equal the name values of the filters sent by the view model; filters with other
    // names get no chip.
    private var filterChipMap = mapOf<String, Chip>()


    companion object {

        // Inclusive bounds for the top-N value; setNumber wraps past either end to the other end.
        const val MIN_TOP_N_NUMBER = 1
        const val MAX_TOP_N_NUMBER = 50

        /**
         * Creates an instance of [StatisticsFilterFragment]
         *
         * @param fragment the [Fragment] that this should be displayed for
         */
        @JvmStatic
        fun show(fragment: Fragment): StatisticsFilterFragment = StatisticsFilterFragment().apply {
            // onActivityCreated reads this target to find the view model provider.
            setTargetFragment(fragment, 0)
            // If the fragment has no manager, the new instance is returned but never shown.
            fragment.fragmentManager?.let {
                show(it, "dialog")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.statistics_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        filterChipMap = mapOf(
                "appId" to requireView().application_chip,
                "solutionId" to requireView().solution_chip,
                "userId" to requireView().user_id_chip,
                "user" to requireView().user_chip,
                "namespaceId" to requireView().namespace_chip,
                "orch" to requireView().orchestration_chip,
                "product" to requireView().product_chip,
                "reportId" to requireView().report_chip
        )
        setUpNumberChip()

        // Applies the pending params and closes the sheet; onAutoReloadUpdated hides this button
        // while auto reload is on.
        requireView().fab_button.setOnClickListener {
            viewModel?.applyParams()
            dismiss()
        }

        requireView().sort_chip?.setOnCloseIconClickListener {
            sortableViewModel?.toggleSort()
        }

        // Reads isChecked after the click has already toggled the switch, so it passes the new
        // state.
        requireView().auto_reload_switch.setOnClickListener {
            viewModel?.setAutoReload(requireView().auto_reload_switch.isChecked)
        }
    }

    private fun setUpNumberChip() {
        // The tag holds the current number as an Int, set by onParamsUpdated or setNumber, and
        // must be set before either tap.
        requireView().number_chip.setOnCloseIconClickListener {
            setNumber(requireView().number_chip.tag as Int - 1)
        }
        requireView().number_chip.setOnClickListener {
            setNumber(requireView().number_chip.tag as Int + 1)
        }
        // Touches on the chip's text are consumed, so only the icons beside it react
        requireView().number_chip.setOnTouchListener setOnTouchListener@{ v, event ->
            if (v is Chip) {
                // Spans the text area between the paddings: for width 200, total left padding 40
                // and total right padding 48, it covers x from 40 to 152, so a touch at 100 is
                // consumed and one at 170 reaches the close icon.
                val bounds = RectF().apply {
                    left = v.totalPaddingLeft.toFloat()
                    right = (v.width - v.totalPaddingRight).toFloat()
                }
                if (bounds.left < event.x && event.x < bounds.right) {
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }
    }

    // Steps are only plus or minus one, so for example 50 plus one gives 51, which becomes 1, and
    // 1 minus one gives 0, which becomes 50.
    private fun setNumber(number: Int) {
        // Wraps around between MIN_TOP_N_NUMBER and MAX_TOP_N_NUMBER
        val validNumber = when {
            number < MIN_TOP_N_NUMBER -> MAX_TOP_N_NUMBER
            number > MAX_TOP_N_NUMBER -> MIN_TOP_N_NUMBER
            else -> number
        }
        viewModel?.setNumber(validNumber)

        // The chip is updated right away and does not wait for a params update from the view
        // model.
        requireView().number_chip.text = validNumber.toString()
        requireView().number_chip.tag = validNumber
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Resolved here because the target fragment is read only after the view exists; the casts
        // below reuse this same object.
        viewModel = (targetFragment as? RuntimeStatisticsViewModelProvider)?.rtViewModel?.also {
            observe(it.paramsLiveData, ::onParamsUpdated)
            observe(it.autoReloadLiveData, ::onAutoReloadUpdated)
        }
        filterableViewModel = viewModel as? FilterableViewModel
        filterableViewModel?.let { observe(it.getFilterLiveData(), ::updateFilterView) }

        sortableViewModel = viewModel as? SortableViewModel
        sortableViewModel?.let { observe(it.sortLiveData, ::updateSortView) }

        // Sorting controls are hidden when the view model cannot sort.
        requireView().findViewById<ChipGroup>(R.id.sort_chip_group)?.visibility =
                if (sortableViewModel == null) View.GONE else View.VISIBLE
    }

    // Null sort data leaves the chip as it was.
    private fun updateSortView(sortData: SortData?) {
        sortData?.let { sort ->
            requireView().sort_chip.text = sort.selectedField.display
            // The icon shows the current direction, and tapping it toggles the direction through
            // the listener set in onViewCreated.
            requireView().sort_chip.setCloseIconResource(
                    when (sort.direction) {
                        SortData.Direction.DESCEND -> R.drawable.ic_arrow_downward_black_24dp
                        SortData.Direction.ASCEND -> R.drawable.ic_arrow_upward_black_24dp
                    }
            )
            requireView().sort_chip.setUpMenu(sort.list) {
                sortableViewModel?.selectSortField(it)
            }
        }

    }

    // Redraws every parameter chip from the new params; null params change nothing.
    private fun onParamsUpdated(params: StatisticsParams?) {
        params?.also { sParams ->
            requireView().report_type_chip.text = sParams.reportType.name
            requireView().report_type_chip.setUpMenu(sParams.reportTypes) {
                viewModel?.setReportType(it)
            }
            // The top-N controls appear only for report types that use a number.
            requireView().number_chip_group.visibility =
                    if (sParams.reportType.showNumber) View.VISIBLE else View.GONE
            requireView().number_label.text = sParams.reportType.numberLabel
            requireView().number_chip.text = sParams.number.toString()
            // Stores the value for the plus and minus listeners in setUpNumberChip.
            requireView().number_chip.tag = sParams.number

            requireView().date_range_chip.text = (sParams.startDate to sParams.endDate).printDateRange()
            // The lambda captures this params snapshot, so the picker opens on the dates it held.
            requireView().date_range_chip.setOnClickListener {
                sParams.showDateRangePicker()
            }

            if (sParams.totalBy == null) {
                requireView().show_by_chip_group.visibility = View.GONE

            } else {
                requireView().show_by_chip.text = sParams.totalBy.display
                requireView().show_by_chip.setUpMenu(sParams.totalByOptions) {
                    // setTotalBy returns a nullable Boolean; the toast appears only on false, and
                    // a missing view model counts as success.
                    if (!(viewModel?.setTotalBy(it.value) ?: true)) {
                        Toast.makeText(context, R.string.date_range_is_invalid, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    // Declared as an extension inside the fragment so it can reach viewModel and the
    // fragment-level picker helper. Each rejected range shows a toast and reopens the picker,
    // which starts again from the receiver's own start and end dates.
    internal fun StatisticsParams.showDateRangePicker() {
        this@StatisticsFilterFragment.showDateRangePicker((startDate to endDate).toPickerDateRange()) {

            if (viewModel?.setDates(it.toAPIDateRange()) == false) {
                Toast.makeText(context, R.string.date_range_is_invalid, Toast.LENGTH_LONG).show()
                /*
                recursive call! - reopens the picker after an invalid range
                 */
                showDateRangePicker()
            }
        }
    }

    private fun onAutoReloadUpdated(autoReload: Boolean?) {
        autoReload?.also { ab ->
            requireView().auto_reload_switch.isChecked = ab
            // The apply button is shown only when auto reload is off.
            requireView().fab_button.visibility = if (ab) View.GONE else View.VISIBLE

        }
    }

    // Sets up the chip for each known filter name, then shows only the chips named in the list:
    // for filters appId and user, those two chips become visible and the other six are hidden.
    // Afterwards any open search field is removed, even when the data is null.
    private fun updateFilterView(filterData: FilterData?) {
        filterData?.filters?.also { filters ->
            filters.forEach {
                filterChipMap[it.name.value]?.run {
                    setUpFilter(it, this)
                }
            }
            val activeFilters = filters.map { it.name.value }
            filterChipMap.forEach {
                it.value.visibility = if (activeFilters.contains(it.key)) View.VISIBLE else View.GONE
            }
        }
        // Removes the search fields added by startSearch; the loop above has already set the
        // visibility of the chip each field replaced.
        requireView().filter_chip_group.children.filter { it is TextInputLayout }
                .forEach {
                    requireView().filter_chip_group.removeView(it)
                }
    }


    // A chip has two states: with a selection, its close icon removes the filter; without one, the
    // search icon opens a text search. The checked state can be set only while the chip is
    // checkable, so checkability is turned on around the assignment and then off again, which
    // keeps taps from toggling it.
    private fun setUpFilter(
        filter: FilterData.Filter,
        chip: Chip
    ) {
        chip.setOnCloseIconClickListener {
            onFilterCloseClick(chip, filter)
        }

        filter.selected?.let {
            chip.text = it.display
            chip.isCloseIconVisible = true
            chip.setCloseIconResource(R.drawable.ic_mtrl_chip_close_circle)
            chip.isCheckable = true
            chip.isChecked = true
            chip.isCheckable = false
        } ?: run {
            chip.text = filter.name.display
            chip.isCloseIconVisible = true
            chip.setCloseIconResource(R.drawable.ic_search_white_24dp)
            chip.isCheckable = true
            chip.isChecked = false
            chip.isCheckable = false
        }
        chip.setUpMenu(filter.list) {
            filterableViewModel?.addFilter(filter.name.value, it)
        }
        // A disabled filter also loses its close icon, so it can be neither removed nor searched.
        chip.isEnabled = !filter.disabled
        chip.isCloseIconVisible = !filter.disabled
    }

    // The meaning of the close icon follows from the icon that setUpFilter chose.
    private fun onFilterCloseClick(chip: Chip, filter: FilterData.Filter) {
        if (filter.selected != null) {
            filterableViewModel?.removeFilter(filter.name.value)
        } else {
            startSearch(chip, filter)
        }
    }

    // Swaps the chip for a dropdown text field at the same index in the group. filter.list must be
    // non-null here or the adapter set-up throws.
    private fun startSearch(chip: Chip, filter: FilterData.Filter) {
        val chipPosition = requireView().findViewById<ChipGroup>(R.id.filter_chip_group).indexOfChild(chip)
        val inflater: LayoutInflater = (chip.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val textInputLayout = inflater.inflate(
                R.layout.exposed_dropdown_text,
                requireView().filter_chip_group,
                false
        )
        val autoCompleteTextView : AutoCompleteTextView = textInputLayout.findViewById(R.id.autocomplete_text_view)
        (textInputLayout as TextInputLayout).hint = filter.name.display

        autoCompleteTextView.setAdapter(object : ArrayAdapter<DataPair>(
                requireContext(),
                android.R.layout.simple_list_item_1,
                filter.list!!) {})
        // Picking an entry adds the filter, then removes the field and shows the chip again; the
        // filter LiveData then redraws the chip.
        autoCompleteTextView.setOnItemClickListener { parent, _, position, _ ->
            (parent.adapter.getItem(position) as DataPair).also {
                filterableViewModel?.addFilter(filter.name.value, it)
            }
            requireView().findViewById<ChipGroup>(R.id.filter_chip_group).removeView(textInputLayout)
            chip.visibility = View.VISIBLE
        }
        // Done closes the field without adding a filter.
        autoCompleteTextView.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    requireView().findViewById<ChipGroup>(R.id.filter_chip_group).removeView(textInputLayout)
                    chip.visibility = View.VISIBLE
                    true
                }
                else -> false
            }
        }

        // The chip's index was taken before it was hidden, so the field appears in the chip's
        // place.
        requireView().findViewById<ChipGroup>(R.id.filter_chip_group).addView(textInputLayout, chipPosition)
        chip.visibility = View.GONE
        autoCompleteTextView.requestFocus()

    }
}
