/*
 * Stand-in for the signature-view library (not served by any registry): a pad that the finger
 * draws on, kept in a bitmap that can be read, replaced and cleared. Written from the app's
 * callers (MySignatureView, DrawSignatureFragment); only what they use.
 */
package com.kyanogen.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Black strokes on a white pad. The bitmap has the size of the view (at least 1 x 1); strokes go
 * straight into it.
 */
public class SignatureView extends View {
    private static final float PEN_SIZE_DP = 3f;

    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int padColor = Color.WHITE;
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean drawn = false;
    private float lastX;
    private float lastY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PEN_SIZE_DP,
                context.getResources().getDisplayMetrics()));
    }

    public Bitmap getSignatureBitmap() {
        if (bitmap == null) {
            Bitmap blank = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            blank.eraseColor(padColor);
            useBitmap(blank);
        }
        return bitmap;
    }

    /**
     * Draws from now on into the given bitmap (a copy when it cannot be changed).
     */
    public void setBitmap(Bitmap newBitmap) {
        useBitmap(newBitmap.isMutable() ? newBitmap : newBitmap.copy(Bitmap.Config.ARGB_8888, true));
        invalidate();
    }

    /**
     * Empty while nothing was drawn since the last clear and every pixel has the pad colour.
     */
    public boolean isBitmapEmpty() {
        if (drawn) {
            return false;
        }
        Bitmap current = getSignatureBitmap();
        int width = current.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < current.getHeight(); y++) {
            current.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if (pixel != padColor) {
                    return false;
                }
            }
        }
        return true;
    }

    public void clearCanvas() {
        getSignatureBitmap().eraseColor(padColor);
        drawn = false;
        invalidate();
    }

    public int getBackgroundColor() {
        return padColor;
    }

    private void useBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
        canvas = new Canvas(newBitmap);
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);
        viewCanvas.drawBitmap(getSignatureBitmap(), 0f, 0f, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        getSignatureBitmap();
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                canvas.drawPoint(x, y, pen);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float hx = event.getHistoricalX(i);
                    float hy = event.getHistoricalY(i);
                    canvas.drawLine(lastX, lastY, hx, hy, pen);
                    lastX = hx;
                    lastY = hy;
                }
                canvas.drawLine(lastX, lastY, x, y, pen);
                break;
            default:
                return true;
        }
        drawn = true;
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
