/*
 * Holds named filters and their selections, turns the selections into query text, and clears
 * dependent selections when one changes.
 */
package com.fenmemex.mobilecore.admin.data

class FilterData(val filters: List<Filter> = emptyList(), val clearDependent: Boolean = true) {
    /**
     * Only selected filters appear; for example, component "A B" and group G give
     * "&component=A%20B&group=G".
     */
    fun urlParams(prefix: String = "&") =  filters.filterNot { it.selected == null }
            .joinToString("&", prefix = prefix) { "${it.name.value}=${it.selected?.value?.replace(" ", "%20")}" }

    fun addFilter(field: String, value: DataPair) {
        filters.find { it.name.value == field }?.selected = value
        if (clearDependent) {
            field.clearDependent()
        }
    }

    /**
     * Choosing a component clears group and propName, and choosing a group clears propName.
     */
    private fun String.clearDependent() {
        when (this) {
            "group" -> listOf("propName")
            "component" -> listOf("group", "propName")
            else -> listOf()
        }.forEach{ removeFilter(it) }
    }

    fun removeFilter(field: String) {
        filters.find { it.name.value == field }?.selected = null
    }

    /**
     * Mutates the new filters: each keeps an old selection only if its list still has that value,
     * otherwise it becomes null; names not in the old set keep theirs.
     */
    fun update(newFilters: List<Filter>): FilterData {
        filters.forEach { oldFilter ->
            newFilters.find { it.name.value == oldFilter.name.value }?.safeSelect(oldFilter.selected)
        }

        return FilterData(newFilters, clearDependent)
    }

    /** A copy with filters of its own, so selecting in one leaves the other as it was. */
    fun copy() = FilterData(filters.map { Filter(it.name, it.list, it.selected, it.disabled) }, clearDependent)

    fun clear() {
        filters.forEach { it.selected = null }
    }

    class Filter(val name: DataPair, var list: List<DataPair>, var selected: DataPair? = null, var disabled: Boolean = false) {
        fun safeSelect(value: DataPair?) {
            selected = list.find { it.value == value?.value }
        }
    }
}
