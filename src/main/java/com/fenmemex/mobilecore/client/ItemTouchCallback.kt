/*
 * Base RecyclerView swipe handler: swiping an item left runs an action on the element held in the
 * item view's tag and shows a snackbar with a cancel button. onStartAction runs first. When the
 * snackbar closes, onCancelAction or onCompleteAction runs, depending on how it was dismissed.
 * Subclasses supply the message and the three hooks. While the item moves, onChildDraw paints a
 * colour-blended strip and a delete icon in the uncovered area.
 */
package com.fenmemex.mobilecore.client

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.kotlinextensions.makeSnackBar

/**
 * Zero drag flags with LEFT as the swipe direction allows only left swipes and no reordering.
 */
abstract class ItemTouchCallback<T>(
        protected val context: Context,
        val recyclerView: RecyclerView
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * The !! throws during construction if the drawable cannot be loaded; the icon's size is read
     * once and reused for every draw.
     */
    private val deleteIcon = context.getDrawable(R.drawable.ic_delete_white_36dp)!!
    private val intrinsicWidth = deleteIcon.intrinsicWidth
    private val intrinsicHeight = deleteIcon.intrinsicHeight
    private val background = ColorDrawable()
    private val clearPaint = Paint()
    private val startColor = ContextCompat.getColor(context, R.color.swipe_delete_start)
    private val endColor = ContextCompat.getColor(context, R.color.swipe_delete_end)
    private val evaluator = ArgbEvaluator()

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean = false

    /**
     * CLEAR mode makes drawRect with this paint erase pixels to transparent instead of painting
     * them.
     */
    init { clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Items with a null tag are ignored, so no hooks run and no snackbar appears. The cast is
        // unchecked, so the tag must hold a T.
        viewHolder.itemView.tag?.let { @Suppress("UNCHECKED_CAST")(it as T)
            .also { onStartAction(it) }
            .run { recyclerView.makeSnackBar(actionMessage(this))
                    .setAction(R.string.cancel) {  }
                    .addCallback(DismissCallback({
                        // Pressing the cancel action undoes the swipe; any other dismissal completes it
                        when (it) {
                            BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION ->
                                onCancelAction(this)
                            else -> onCompleteAction(this)
                        }
                    }))
                    .show() } }
    }

    override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float, actionState: Int,
            isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        when {
            // While the item rests at zero offset and is not being touched, the strip is erased
            // instead of painted.
            dX == 0f && !isCurrentlyActive -> clearCanvas(
                    c,
                    itemView.right + dX,
                    itemView.top.toFloat(),
                    itemView.right.toFloat(),
                    itemView.bottom.toFloat())
            else -> {
                // The blend fraction is -dX divided by the item's right edge. With right 1000 and
                // dX -250 the fraction is 0.25, a quarter of the way from startColor to endColor;
                // a result that is not an Int becomes 0.
                background.color = evaluator.evaluate(
                        0 - dX / itemView.right.toFloat(), startColor, endColor) as? Int ?: 0
                // The background covers only the uncovered area, from the moved left edge to the
                // item's right edge.
                background.setBounds(
                        itemView.right + dX.toInt(),
                        itemView.top,
                        itemView.right,
                        itemView.bottom)
                background.draw(c)

                // The icon is centred vertically, and its gap from the right edge equals its top
                // margin. With height 120 and icon 72 the margin is 24, so the icon spans right-96
                // to right-24.
                val deleteIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2
                val deleteIconMargin = (itemHeight - intrinsicHeight) / 2
                val deleteIconLeft = itemView.right - deleteIconMargin - intrinsicWidth
                val deleteIconRight = itemView.right - deleteIconMargin
                val deleteIconBottom = deleteIconTop + intrinsicHeight
                deleteIcon.setBounds(
                        deleteIconLeft,
                        deleteIconTop,
                        deleteIconRight,
                        deleteIconBottom)
                deleteIcon.draw(c)
            }
        }
        // The superclass call applies the swipe translation to the item view itself, after the
        // decoration is drawn beneath it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    private fun clearCanvas(
            c: Canvas?,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float) { c?.drawRect(left, top, right, bottom, clearPaint) }

    abstract fun actionMessage(element: T): String
    abstract fun onStartAction(element: T)
    abstract fun onCancelAction(element: T)
    abstract fun onCompleteAction(element: T)

    /**
     * Converts the Snackbar dismiss callback into a lambda that receives the dismiss event code.
     */
    class DismissCallback(
            val action: (event: Int) -> Unit) : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            action(event)
        }
    }
}
