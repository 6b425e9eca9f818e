/*
 * Turns touch events into edits of a selection rectangle. Assigning rect rebuilds nine hit zones:
 * four corners, four edges and a center. A down or move event inside a zone starts a drag, and
 * later moves resize or shift rect through that zone and rebuild the zones. Any other action ends
 * the drag. callDraw fires after each drag move and callDrawCompleted once when the drag ends,
 * both with the live rect.
 */
package com.fenmemex.mobilecore.ocr

import android.graphics.Rect
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import com.fenmemex.mobilecore.ocr.DragHandler.Point.*

class DragHandler {
    // Only assignment runs this setter, and in-place edits of the Rect do not refresh touchPoints,
    // so updateRect rebuilds them itself. The initializer skips the setter, so rect must be
    // assigned before the first onTouch or touchPoints is still uninitialized.
    var rect: Rect = Rect()
        set(value) {
            field = value
            updateTouchPoints(value)
        }

    // Hit zones are touchSize wide and reach outOffset past the rect's edges, so a handle can be
    // grabbed slightly outside the frame.
    val touchSize = 100
    val outOffset = 15

    var callDraw: ((selectRect: Rect) -> Unit)? = null
    var callDrawCompleted: ((selectRect: Rect) -> Unit)? = null

    var drag: Boolean = false

    var startPoint: Point = NO

    // shouldStartDrag searches this list in order, so the first zone containing the point wins.
    lateinit var touchPoints: List<Pair<Point, Rect>>

    enum class Point {
        NO, LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM, CENTER, LEFT, TOP, RIGHT, BOTTOM
    }

    private fun updateTouchPoints(value: Rect) {
        // Example: rect (0,0,400,300) gives LEFT_TOP (-15,-15,85,85), LEFT (-15,85,85,215) and
        // CENTER (85,85,315,215). Zones abut at 85, and Rect.contains excludes the right and
        // bottom edges, so each point maps to one zone. When the rect is narrower or shorter than
        // 170, CENTER and the edge zones spanning that side invert and contain nothing.
        touchPoints = listOf(
                LEFT_TOP to Rect(
                        value.left - outOffset,
                        value.top - outOffset,
                        value.left + touchSize - outOffset,
                        value.top + touchSize - outOffset
                ),
                LEFT_BOTTOM to Rect(
                        value.left - outOffset,
                        value.bottom - touchSize + outOffset,
                        value.left + touchSize - outOffset,
                        value.bottom + outOffset
                ),
                RIGHT_TOP to Rect(
                        value.right - touchSize + outOffset,
                        value.top - outOffset,
                        value.right + outOffset,
                        value.top + touchSize - outOffset
                ),
                RIGHT_BOTTOM to Rect(
                        value.right - touchSize + outOffset,
                        value.bottom - touchSize + outOffset,
                        value.right + outOffset,
                        value.bottom + outOffset
                ),
                CENTER to Rect(
                        value.left + touchSize - outOffset,
                        value.top + touchSize - outOffset,
                        value.right - touchSize + outOffset,
                        value.bottom - touchSize + outOffset
                ),
                LEFT to Rect(
                        value.left - outOffset,
                        value.top + touchSize - outOffset,
                        value.left + touchSize - outOffset,
                        value.bottom - touchSize + outOffset
                ),
                TOP to Rect(
                        value.left + touchSize - outOffset,
                        value.top - outOffset,
                        value.right - touchSize + outOffset,
                        value.top + touchSize - outOffset
                ),
                RIGHT to Rect(
                        value.right - touchSize + outOffset,
                        value.top + touchSize - outOffset,
                        value.right + outOffset,
                        value.bottom - touchSize + outOffset
                ),
                BOTTOM to Rect(
                        value.left + touchSize - outOffset,
                        value.bottom - touchSize + outOffset,
                        value.right - touchSize + outOffset,
                        value.bottom + outOffset
                )
        )
    }

    fun onTouch(point: Pair<Int, Int>, action: Int): Boolean =
            onTouch(point.first, point.second, action)

    private fun onTouch(x: Int, y: Int, action: Int): Boolean {
        return when (action) {
            ACTION_DOWN -> shouldStartDrag(x, y)
            // A move that arrives without an active drag can still start one, but the rect only
            // changes from the next move.
            ACTION_MOVE -> when {
                drag -> {
                    updateRect(startPoint, x, y)
                    callDraw?.invoke(rect)
                    true
                }
                else -> shouldStartDrag(x, y)
            }
            else -> when {
                drag -> {
                    callDrawCompleted?.invoke(rect)
                    drag = false
                    true
                }
                else -> false
            }
        }
    }

    private fun shouldStartDrag(x: Int, y: Int): Boolean {
        for (p in touchPoints) {
            if (p.second.contains(x, y)) {
                startPoint = p.first
                drag = true
                return true
            }
        }
        return false
    }

    private fun updateRect(startPoint: Point, x: Int, y: Int) {
        when (startPoint) {
            LEFT_TOP -> safeSet(left = x, top = y)
            LEFT_BOTTOM -> safeSet(left = x, bottom = y)
            RIGHT_TOP -> safeSet(right = x, top = y)
            RIGHT_BOTTOM -> safeSet(right = x, bottom = y)
            // Shifts the whole rect so its center lands on the touch point, keeping its size.
            CENTER -> rect.offset(x - rect.centerX(), y - rect.centerY())
            LEFT -> safeSet(left = x)
            TOP -> safeSet(top = y)
            RIGHT -> safeSet(right = x)
            BOTTOM -> safeSet(bottom = y)
            else -> {
            }
        }

        updateTouchPoints(rect)
    }

    // Moves the given edges only while the rect stays non-inverted
    fun safeSet(left: Int? = null,
                top: Int? = null,
                right: Int? = null,
                bottom: Int? = null) {
        // Example: with rect (0,0,400,300), left=450 is ignored because 450 is not below right
        // 400. Right is compared with the left just set.
        if (left != null && left < rect.right) rect.left = left
        if (right != null && right > rect.left) rect.right = right
        if (top != null && top < rect.bottom) rect.top = top
        if (bottom != null && bottom > rect.top) rect.bottom = bottom
    }
}
