/*
 * Bottom sheet that shows the target fragment's filters and sort order as chips. show makes the
 * caller the target, and onActivityCreated takes both view models from it and observes their
 * LiveData. A chip group is hidden when its model is missing. Chips are looked up in
 * onViewCreated, which runs before onActivityCreated, so filterChipMap is filled before any update
 * arrives. Choosing from a chip's menu calls addFilter or selectSortField, and a close icon
 * removes that filter or toggles the sort.
 */
package com.fenmemex.mobilecore.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.FilterData
import com.fenmemex.mobilecore.admin.data.SortData
import com.fenmemex.mobilecore.admin.view.setUpMenu
import com.fenmemex.mobilecore.kotlinextensions.observe

open class AnalyticsFilterFragment : BottomSheetDialogFragment() {

    companion object {
        @JvmStatic
        fun show(fragment: Fragment): AnalyticsFilterFragment {

            val analyticsFilterFragment = AnalyticsFilterFragment()

            // The target fragment is where onActivityCreated later finds the view models.
            analyticsFilterFragment.setTargetFragment(fragment, 0)

            // If the caller has no fragmentManager, the sheet is returned without being shown.
            fragment.fragmentManager?.let {
                analyticsFilterFragment.show(it, "dialog")
            }

            return analyticsFilterFragment
        }
    }

    var filterableViewModel: FilterableViewModel? = null
    var sortableViewModel: SortableViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.analytics_filter, container, false)
    }

    /**
     * Keys match filter.name.value; filters with any other name get no chip.
     */
    private var filterChipMap: Map<String, Chip> = emptyMap()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        filterChipMap = mapOf(
            "host" to requireView().findViewById<Chip>(R.id.host_chip),
            "component" to requireView().findViewById<Chip>(R.id.component_chip),
            "group" to requireView().findViewById<Chip>(R.id.group_chip),
            "propName" to requireView().findViewById<Chip>(R.id.property_chip)
        )

        filterChipMap.forEach { (name, chip) ->
            chip.setOnCloseIconClickListener {
                // The chip's key is passed as the field name to remove.
                filterableViewModel?.removeFilter(name)
            }
        }

        requireView().findViewById<Chip>(R.id.sort_chip)?.setOnCloseIconClickListener {
            sortableViewModel?.toggleSort()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A target that isn't a SortableAndFilterableModelProvider leaves both models null, so
        // both chip groups are hidden.
        filterableViewModel = (targetFragment as? SortableAndFilterableModelProvider)?.filterableViewModel?.also {
            observe(it.getFilterLiveData(), this::updateFilterView)

        }
        if (filterableViewModel == null) {
            requireView().findViewById<ChipGroup>(R.id.filter_chip_group).visibility = View.GONE
        }

        sortableViewModel = (targetFragment as? SortableAndFilterableModelProvider)?.sortableViewModel?.also {
            observe(it.sortLiveData, this::updateSortView)
        }
        if (sortableViewModel == null) {
            requireView().findViewById<ChipGroup>(R.id.sort_chip_group)?.visibility = View.GONE
        }

    }

    private fun updateSortView(sortData: SortData?) {
        sortData?.let {
            requireView().findViewById<Chip>(R.id.sort_chip).text = it.selectedField.display
            requireView().findViewById<Chip>(R.id.sort_chip).setCloseIconResource(
                when (it.direction) {
                    SortData.Direction.ASCEND ->
                        R.drawable.ic_arrow_upward_black_24dp
                    SortData.Direction.DESCEND ->
                        R.drawable.ic_arrow_downward_black_24dp
                }
            )
            requireView().findViewById<Chip>(R.id.sort_chip).setUpMenu(it.list) {
                sortableViewModel?.selectSortField(it)
            }
        }
    }

    protected open fun updateFilterView(filterData: FilterData?) {
        // A null filterData leaves every chip as it was.
        filterData?.filters?.forEach { filter ->
            filterChipMap[filter.name.value]?.let {
                setUpFilter(it, filter)
            }
        }
    }

    private fun setUpFilter(chip: Chip, filter: FilterData.Filter) {
        filter.selected?.let {
            chip.text = it.display
            chip.isCloseIconVisible = true
            // isChecked changes only while the chip is checkable, so it is made checkable just
            // long enough to set the state and then locked so taps can't toggle it.
            chip.isCheckable = true
            chip.isChecked = true
            chip.isCheckable = false

        } ?: run {
            // With no selection, the chip shows the filter's name and hides the close icon, since
            // there is nothing to remove.
            chip.text = filter.name.display
            chip.isCloseIconVisible = false
            chip.isCheckable = true
            chip.isChecked = false
            chip.isCheckable = false
        }
        // Picking an option calls addFilter with this filter's name, and for "propName" that adds
        // a widget rather than a filter.
        chip.setUpMenu(filter.list) {
            filterableViewModel?.addFilter(filter.name.value, it)
        }
    }
}
