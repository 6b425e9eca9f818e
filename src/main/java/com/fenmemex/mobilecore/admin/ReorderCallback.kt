package com.fenmemex.mobilecore.admin

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.admin.data.AnalyticsWidget

/**
 * Drag-to-reorder of the dashboard widgets. A long press picks a widget up and starts reorder
 * mode; each step of the drag moves it in the view model. While a widget is dragged the FAB turns
 * into a delete target: a widget dropped on it is deleted.
 *
 * As a touch listener it sees each touch before the helper: from the first touch until the drag
 * ends, the widgets stop refreshing their rows, so a rebind cannot swallow the long press.
 */
class ReorderCallback(
    private val vm: AnalyticsDashboardViewModel,
    private val fab: FloatingActionButton,
    private val onReorderMode: (Boolean) -> Unit
) : ItemTouchHelper.Callback(), RecyclerView.OnItemTouchListener {

    private var dragged: AnalyticsWidget? = null
    private var fabIcon: Drawable? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        vm.move(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragged = viewHolder.itemView.tag as? AnalyticsWidget
            onReorderMode(true)
            fabIcon = fab.drawable
            fab.setImageResource(R.drawable.ic_delete_white_36dp)
            fab.show()
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        val widget = dragged ?: return
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
            // The dragged row (already translated by dX, dY above) is over the FAB when it covers
            // the FAB's centre.
            val row = Rect()
            val target = Rect()
            viewHolder.itemView.getGlobalVisibleRect(row)
            fab.getGlobalVisibleRect(target)
            widget.markedToDelete = fab.isShown && row.contains(target.centerX(), target.centerY())
            viewHolder.itemView.alpha = if (widget.markedToDelete) 0.5f else 1f
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        viewHolder.itemView.alpha = 1f
        val widget = dragged
        dragged = null
        if (fabIcon != null) {
            fab.setImageDrawable(fabIcon)
            fabIcon = null
        }
        onReorderMode(false)
        pauseRefresh(false)
        if (widget?.markedToDelete == true) {
            widget.markedToDelete = false
            vm.delete(widget)
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> pauseRefresh(true)
            // Without a drag the gesture ends here; after a drag clearView resumes the refresh.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragged == null) pauseRefresh(false)
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    private fun pauseRefresh(pause: Boolean) {
        vm.paused = pause
        vm.widgets.value?.list?.forEach { it.refresh = !pause }
    }
}
