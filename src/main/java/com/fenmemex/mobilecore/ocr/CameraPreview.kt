/*
 * Stacks two full-size SurfaceViews in a FrameLayout: the lower one shows a CameraSource preview,
 * and the transparent upper one is an overlay for recognized blocks, templates, user-drawn
 * rectangles and drag-handler areas. Camera start is deferred: start() records a request, and
 * startIfReady, called from start, surfaceCreated and onLayout, starts the camera once the preview
 * surface exists. Each overlay drawing method locks the overlay canvas, clears it, optionally
 * draws storedBitmap, draws shapes scaled from image to view coordinates through scaleParams, and
 * then posts the canvas. Overlay touches go first to the drag handlers in image coordinates, then
 * to rectangle drawing when drawingEnabled is set, and results go out through the callback
 * properties.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

import com.google.android.material.animation.ArgbEvaluatorCompat
import com.fenmemex.mobilecore.ocr.TextScannerViewModel.Block

import java.io.IOException

class CameraPreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Stays null until start() is given a source; every use goes through safe calls, so the
     * methods do nothing camera-related before that.
     */
    private var cameraSource: CameraSource? = null
    /**
     * Tracks whether the preview surface exists; surfaceCreated completes a start that was
     * requested before the surface appeared.
     */
    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { }

        override fun surfaceCreated(surface: SurfaceHolder)
        {
            surfaceAvailable = true
            try {
                startIfReady()
            } catch (e: IOException) {
                Log.e(TAG, "Could not start camera source.", e)
            }
        }

        override fun surfaceDestroyed(surface: SurfaceHolder)
        {
            // Clearing the flag stops a later startIfReady from starting the camera on a surface
            // that has gone away.
            surfaceAvailable = false
        }
    }
    private var surfaceAvailable = false
    /**
     * Set by start() and cleared right after a start call, so each request starts the camera at
     * most once.
     */
    private var startRequested = false
    private val surfaceView: SurfaceView = SurfaceView(context).apply {
        holder.addCallback(SurfaceCallback())
    }
    /**
     * The transparent pixel format and background let the camera preview show through wherever
     * nothing is drawn.
     */
    private val surfaceView2: SurfaceView = SurfaceView(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        holder.setFormat(PixelFormat.TRANSPARENT)
        // Returns onTouch's result, so the overlay consumes only the events that a handler or the
        // rectangle drawing accepted.
        setOnTouchListener { v, event ->
            onTouch(event)
        }
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) { }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                // Drawing methods skip their work when lockCanvas returns null, so callers can
                // wait for this signal before drawing.
                onOverlayReady?.invoke()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?)
            {
            }
        })
    }

    init {
        addView(surfaceView)
        addView(surfaceView2)
        surfaceView.setZOrderMediaOverlay(false)
        // Media-overlay Z order places the overlay surface above the camera surface.
        surfaceView2.setZOrderMediaOverlay(true)
    }

    var onOverlayReady: (() -> Unit)? = null

    /**
     * Gives both surfaces the whole layout, then retries the start so the requested preview size
     * matches the new dimensions.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        for (i in 0 until childCount) {
            getChildAt(i).layout(0, 0, width, height)
        }
        try
        {
            startIfReady()
        }
        catch (se: IOException)
        {
            Log.e(TAG, "Could not start camera source.", se)
        }
    }
    /**
     * Square or undefined orientations fall through to false.
     */
    private val isPortraitMode: Boolean
        get() {
            val orientation = context.resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false
            }
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return true
            }

            Log.d(TAG, "isPortraitMode returning false by default")
            return false
        }

    @Throws(IOException::class)
    fun startIfReady()
    {
        // The requested size is updated on every call, even when no start follows, and is zero
        // before the first layout.
        cameraSource?.setRequestedPreviewWidth(width)
        cameraSource?.setRequestedPreviewHeight(height)
        if (startRequested && surfaceAvailable) {
            cameraSource?.start(surfaceView.holder)
            startRequested = false
       }
    }

    var drawingEnabled = false
    @Throws(IOException::class)
    fun start(cameraSource: CameraSource?) {
        if (cameraSource == null) {
            stop()
        }
        this.cameraSource = cameraSource

        if (this.cameraSource != null) {
            startRequested = true
            startIfReady()
        }

        drawingEnabled = false
    }

    fun stop() {
        cameraSource?.stop()
    }


    private fun scaleParams(view: SurfaceView) = scaleParams(view.width, view.height)
    private fun scaleParams(canvas: Canvas) = scaleParams(canvas.width, canvas.height)
    /**
     * Gives the ratio of target pixels to preview pixels on each axis. For example, a 1080x1920
     * canvas over a 540x960 size gives (2.0, 2.0). With no size known, the divisor is 1.
     */
    private fun scaleParams(width: Int, height: Int) : Pair<Float, Float> {
        val size = getPreviewSize()
        val widthScaleFactor = width / (size?.width?.toFloat() ?: 1.0f)
        val heightScaleFactor = height / (size?.height?.toFloat() ?: 1.0f)
        val xScale = widthScaleFactor
        val yScale = heightScaleFactor
        return xScale to yScale
    }

    /**
     * Uses the camera preview size, or the stored bitmap's size when there is none. Rotation times
     * 90 of 90 or 270 swaps the axes, so rotation 1 turns 1920x1080 into 1080x1920.
     */
    fun getPreviewSize(): Size? {
        var size: Size?
        var cfg = 0

        // camera preview size
        size = cameraSource?.previewSize

        if (size == null)
        {
            // fall back to the stored bitmap size
            size = storedBitmap?.let { Size(it.width, it.height) }
        }

        // rotated sizes swap width and height
        cfg = cameraSource?.rotation?.times(90) ?: 0

        return when (cfg)
        {
            90, 270 -> size?.let { Size(it.height, it.width) }
            else -> size
        }
    }

    /**
     * Scales each edge on its own; Rect(10,20,110,220) with scales (2, 0.5) becomes
     * RectF(20,10,220,110).
     */
    private fun translateRect(r: Rect, xScale: Float, yScale: Float)
        = RectF(r.left * xScale, r.top * yScale,
                r.right * xScale, r.bottom * yScale)

    fun drawBlocks(list: List<Block>) {
        val canvas = surfaceView2.holder?.let {
            it.lockCanvas()
        }

        if (canvas != null) {
            val (xScale, yScale) = scaleParams(canvas)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // True only for a non-empty list in which every result is NoData; an empty list gives
            // false, so it gets no tint.
            val simpleTemplatesOnly = list.count { it.result == NoData } == list.size &&
                    list.isNotEmpty()

            // The translucent tint covers the whole overlay, and the stored bitmap is then
            // stretched over the clip bounds on top of it.
            if (simpleTemplatesOnly) canvas.drawColor(0x55798BB0)

            storedBitmap?.let {
                canvas.drawBitmap(it, null, canvas.clipBounds, Paint())
            }

            list.forEach {
                val r = translateRect(it.rect, xScale, yScale)
                if (it.result is Text) {
                    canvas.drawRect(r, rPaint)
                } else if (simpleTemplatesOnly) {
                    // CLEAR punches a fully transparent hole through the tint and bitmap, so the
                    // camera shows inside the template rectangle.
                    canvas.drawRect(r, rPaintClear)
                } else {
                    canvas.drawRect(r, rPaint)
                }
                if (it.result is Text) {
                    // Adds a half-transparent fill whose color shows the recognition confidence on
                    // top of the outline.
                    canvas.drawRect(r, cofidensePaint((it.result as Text).confidence))
                }
                it.title()?.let { t -> canvas.drawText(t, r.left, r.bottom, tPaint) }

                if (simpleTemplatesOnly)
                    drawCorners(canvas, r)

                if (drawHandlersDebug)
                    drawHandlers(canvas, xScale, yScale)
            }

            // Every successful lockCanvas must be matched by this post, or the overlay surface
            // stays locked.
            surfaceView2.holder?.unlockCanvasAndPost(canvas)
        }
    }

    private val rPaint = Paint().apply {
        color = Color.DKGRAY
        strokeWidth = 5.0f
        style = Paint.Style.STROKE
    }
    private val rThinPaint = Paint().apply {
        color = Color.DKGRAY
        strokeWidth = 3.0f
        style = Paint.Style.STROKE
    }
    private val rPaintClear = Paint().apply {
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val tPaint = TextPaint().apply {
        color = Color.WHITE
        isAntiAlias = true
        textSize = 38f
    }

    /**
     * A single shared Paint: each cofidensePaint(confidence) call overwrites its color and returns
     * this same instance, so it must be used before the next call.
     */
    val cofidensePaint = Paint().apply { style = Paint.Style.FILL }
    fun cofidensePaint(confidence: Float): Paint {
        // The fraction blends red toward green, so 0 gives red and 1 gives green; the alpha is
        // then forced to 127.
        val color = ArgbEvaluatorCompat
            .getInstance().evaluate(confidence, Color.RED, Color.GREEN)
        cofidensePaint.color = color
        cofidensePaint.alpha = 127
        return cofidensePaint
    }
    var drawHandlersDebug = false
        private set

    /**
     * Replacing the handlers drops the active one, so a handler from the old list receives no
     * further events.
     */
    var dragHandlers: List<DragHandler> = emptyList()
    set(value) {
        field = value
        activeHandler = null
    }

    var activeHandler: DragHandler? = null

    /**
     * Inverse of scaleParams with truncation: x=541 with xScale 2.0 gives 270.
     */
    fun transformToImage(x: Float, y: Float): Pair<Int, Int> {
        val (xScale, yScale) = scaleParams(surfaceView2)
        return (x / xScale).toInt() to (y / yScale).toInt()
    }

    var onDrawRectangle: ((rect: Rect) -> Unit)? = null
    var onStartDrawRectangle: (() -> Unit)? = null
    /**
     * These coordinates are in overlay view pixels; they are converted to image coordinates only
     * in onRectangleDrawn.
     */
    var curX = 0f
    var curY = 0f
    var startX = 0f
    var startY = 0f
    var drawingInProgress = false

    /**
     * The rect is not normalized: dragging up and to the left yields left greater than right.
     */
    fun onRectangleDrawn() {
        val (xScale, yScale) = scaleParams(surfaceView2);
        val rect = Rect((startX / xScale).toInt(), (startY / yScale).toInt(),
            (curX / xScale).toInt(), (curY / yScale).toInt())

        onDrawRectangle?.invoke(rect)
    }

    /**
     * Handlers are skipped while a rectangle is being drawn. Otherwise the active handler gets the
     * first chance; if it declines, it is cleared and the handlers are tried in order, and the
     * first one that accepts becomes active.
     */
    fun onTouch(event: MotionEvent): Boolean
    {
        Log.d(TAG, "touch ${event.x} ${event.y}")
        if (!drawingInProgress) {
            val imagePos = transformToImage(event.x, event.y)
            activeHandler?.let {
                if (it.onTouch(imagePos, event.action)) {
                    return true
                }
            }
            activeHandler = null
            dragHandlers.forEach {
                if (it.onTouch(imagePos, event.action)) {
                    activeHandler = it
                    return true
                }
            }
        }
        if (drawingEnabled) {
            when (event.action) {
                // DOWN records the start point, MOVE updates the current point and redraws, and UP
                // finishes the rectangle and reports it.
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    drawingInProgress = true
                    onStartDrawRectangle?.invoke()
                }
                MotionEvent.ACTION_UP -> {
                    curX = event.x
                    curY = event.y
                    drawingInProgress = false
                    drawRectangle()
                    onRectangleDrawn()
                }
                MotionEvent.ACTION_MOVE -> {
                    curX = event.x
                    curY = event.y
                    drawRectangle()
                }
                else -> {
                    // Any other action, such as a cancel, ends drawing, reports the rectangle with
                    // the last current point and leaves the event unconsumed.
                    drawingInProgress = false
                    onRectangleDrawn()
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Draws in raw view coordinates without scaling, because the start and current points are
     * already view pixels.
     */
    fun drawRectangle() {
        var canvas = surfaceView2.holder?.let {
            it.lockCanvas()
        }
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            storedBitmap?.let { bmp ->
                canvas.drawBitmap(bmp, null, canvas.clipBounds, Paint())
            }
            canvas.drawRect(RectF(startX, startY, curX, curY), rPaint)
            surfaceView2.holder.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * Always tints the overlay. With no stored bitmap, the template area is cleared to reveal the
     * camera and given corner marks; with a bitmap, it gets an outline instead.
     */
    fun drawTemplate(label: String?, rect: Rect) {
        val canvas = surfaceView2.holder?.let {
            it.lockCanvas()
        }

        if (canvas != null) {
            val (xScale, yScale) = scaleParams(canvas)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas.drawColor(0x55798BB0)

            storedBitmap?.let {
                canvas.drawBitmap(it, null, canvas.clipBounds, Paint())
            }

            val r = translateRect(rect, xScale, yScale)

            if (storedBitmap == null)
                canvas.drawRect(r, rPaintClear)
            else
                canvas.drawRect(r, rPaint)
            label?.let{ canvas.drawText(it, r.left, r.bottom, tPaint) }

            if (storedBitmap == null)
                drawCorners(canvas, r)

            if (drawHandlersDebug) drawHandlers(canvas, xScale, yScale)
            surfaceView2.holder?.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * Pixel margin between the rectangle and its corner marks; handlerLength is the length of each
     * corner arm.
     */
    private val delta = 10;
    private val handlerLength = 100

    /**
     * Draws corner marks just outside the given rectangle
     */
    private fun drawCorners(canvas: Canvas, r: RectF) {
        // With r.left=100 the corner sits at x=90, and its horizontal arm runs to x=190.
        val w = RectF(r.left - delta, r.top - delta, r.right + delta, r.bottom + delta)
        canvas.drawLine(w.left, w.top, w.left + handlerLength, w.top ,rThinPaint)
        canvas.drawLine(w.left, w.top, w.left, w.top + handlerLength ,rThinPaint)
        canvas.drawLine(w.left, w.bottom, w.left + handlerLength, w.bottom ,rThinPaint)
        canvas.drawLine(w.left, w.bottom, w.left, w.bottom - handlerLength ,rThinPaint)
        canvas.drawLine(w.right, w.bottom, w.right - handlerLength, w.bottom ,rThinPaint)
        canvas.drawLine(w.right, w.bottom, w.right, w.bottom - handlerLength ,rThinPaint)
        canvas.drawLine(w.right, w.top, w.right - handlerLength, w.top ,rThinPaint)
        canvas.drawLine(w.right, w.top, w.right, w.top + handlerLength ,rThinPaint)
    }

    internal val TAG = "CamPreview"
    /**
     * When set, it is drawn across the whole overlay beneath the shapes and serves as the size
     * fallback in getPreviewSize.
     */
    var storedBitmap: Bitmap? = null

    /**
     * Only stores the bitmap; it appears on the next drawBlocks, drawTemplate or drawRectangle
     * call.
     */
    fun drawWhenReady(bitmap: Bitmap?) {
        storedBitmap = bitmap
    }

    /**
     * Each handler's touch points pair something with a name and a Rect in image coordinates; each
     * Rect is scaled, outlined with a 1-pixel copy of rThinPaint and labeled with that name.
     */
    private fun drawHandlers(canvas: Canvas, xScale: Float, yScale: Float) {
        val paint = Paint(rThinPaint).apply {
            strokeWidth = 1.0f
        }

        dragHandlers.forEach {
            it.touchPoints.forEach {
                val r = translateRect(it.second, xScale, yScale)
                canvas.drawRect(r, paint)
                canvas.drawText(it.first.name, r.left, r.bottom, tPaint)
            }
        }
    }
}
