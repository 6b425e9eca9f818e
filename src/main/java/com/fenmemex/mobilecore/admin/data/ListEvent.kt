package com.fenmemex.mobilecore.admin.data

//Report to id list view when some mutation happen to list
sealed class ListEvent() {
    class Added(val position: Int) : ListEvent()
    class Deleted(val position: Int) : ListEvent()
    class Updated(val position: Int) : ListEvent()
    /**
     * Carries both the old and the new position of one item.
     */
    class Moved(val from: Int, val to:Int) : ListEvent()
}
