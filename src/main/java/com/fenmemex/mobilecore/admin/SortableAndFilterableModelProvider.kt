/*
 * Supplies optional sortable and filterable view models; either may be null.
 */
package com.fenmemex.mobilecore.admin

interface SortableAndFilterableModelProvider {
    val sortableViewModel: SortableViewModel?
    val filterableViewModel: FilterableViewModel?
}
