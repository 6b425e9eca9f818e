package com.fenmemex.mobilecore.admin.data

class SortData(
        val list: List<DataPair>,
        var selectedField: DataPair,
        var direction: Direction) {
    enum class Direction { DESCEND, ASCEND }

    /**
     * This string is what is sent as sortDirection.
     */
    fun direction(): String {
        return when (direction) {
            Direction.DESCEND -> "descend"
            Direction.ASCEND -> "ascend"
        }
    }

    /**
     * Select field that is used for sorting here.
     * If the change in the data cause the field to remain the same as was before - toggle the order direction
     * @param field is new field that should be used for sorting.
     */
    fun selectSortField(field: DataPair) {
        // Choosing the current field again flips the direction. Choosing a different field keeps
        // the current direction.
        if (selectedField == field) {
            toggleDirection()
        }
        selectedField = field
    }

    /**
     * Change order data for sorting to the opposite
     */
    fun toggleDirection() {
        direction = when (direction) {
            Direction.DESCEND -> Direction.ASCEND
            Direction.ASCEND -> Direction.DESCEND
        }
    }
}
