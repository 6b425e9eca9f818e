/*
 * Each setter stores its state and calls invalidate, so onDraw rebuilds the whole chart from the
 * current fields on the next frame. onDraw works out the plot area inside the padding, then the
 * value range, then draws the grid, the fill and the line in that order, so the line sits on top.
 * The two Path objects and four Paints are reused across draws, while the gradient shader is built
 * again on each draw from the accent colour and the plot height.
 */
package com.fenmemex.mobilecore.admin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenmemex.mobilecore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A small line chart of a widget's recent values, drawn with Canvas: the line in the accent
 * colour over a gradient fill, optional horizontal grid lines with their value labels.
 * The scale runs from 0 (or the lowest negative value) to the highest value, or to the fixed
 * maximum while fixed scale is on and a maximum is set. Smoothing draws the line as curves.
 */
public class MinimalChart extends View {
    /**
     * Number of intervals on the grid: 4 steps give 5 lines, at 0, 25, 50, 75 and 100 percent of
     * the height.
     */
    private static final int GRID_STEPS = 4;

    /**
     * Read once from the theme; accentColor starts equal to it, so getPrimaryColor still returns
     * the default after setAccentColor.
     */
    private final int primaryColor;
    private int accentColor;
    /**
     * Null entries are skipped when finding the range, and are plotted as 0.
     */
    private List<Float> values = new ArrayList<>();
    /**
     * Used only while fixedScale is on and only if it lies above the range's minimum.
     */
    private Float fixedMaxValue;
    private boolean gridLabels = false;
    private boolean gridLines = false;
    private boolean smoothing = true;
    private boolean fixedScale = true;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path fillPath = new Path();

    public MinimalChart(Context context) {
        this(context, null);
    }

    public MinimalChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MinimalChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        primaryColor = ContextCompat.getColor(context, R.color.cyanea_accent_reference);
        accentColor = primaryColor;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(1) / 2);
        gridPaint.setColor(0x40808080);
        labelPaint.setColor(0xff808080);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        invalidate();
    }

    /** The top of the scale while fixed scale is on; null scales to the values. */
    public void setFixedMaxValue(Float maxValue) {
        fixedMaxValue = maxValue;
        invalidate();
    }

    public void setChartValues(List<Float> chartValues) {
        // Copies the list, so later changes to the caller's list don't reach the chart; null gives
        // an empty chart.
        values = chartValues == null ? new ArrayList<>() : new ArrayList<>(chartValues);
        invalidate();
    }

    public void setGridLabels(boolean show) {
        gridLabels = show;
        invalidate();
    }

    public void setGridLines(boolean show) {
        gridLines = show;
        invalidate();
    }

    public boolean getGridLines() {
        return gridLines;
    }

    public boolean getSmoothing() {
        return smoothing;
    }

    public boolean getFixedScale() {
        return fixedScale;
    }

    /** Returns the new state. */
    public boolean toggleGridLines() {
        setGridLines(!gridLines);
        return gridLines;
    }

    /** Returns the new state. */
    public boolean toggleSmotthing() {
        smoothing = !smoothing;
        invalidate();
        return smoothing;
    }

    /** Returns the new state. */
    public boolean toggleFixedScale() {
        fixedScale = !fixedScale;
        invalidate();
        return fixedScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        // Lowered by the stroke width so a line at the maximum is not cut in half at the top edge.
        float top = getPaddingTop() + linePaint.getStrokeWidth();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Stops when the padding leaves no room, which also keeps the height below from being zero
        // or negative.
        if (right <= left || bottom <= top) {
            return;
        }

        // Both start at 0 so the baseline is always in range: values 3, 7, 5 give 0..7, and values
        // -2, 4 give -2..4.
        float min = 0f;
        float max = 0f;
        for (Float v : values) {
            if (v != null) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        // With a fixed maximum of 10 and values up to 7, the top becomes 10; values above it are
        // capped at it further down.
        if (fixedScale && fixedMaxValue != null && fixedMaxValue > min) {
            max = fixedMaxValue;
        }
        // No values, or all zero, would leave max equal to min; widening to min + 1 keeps the
        // division by (max - min) finite.
        if (max <= min) {
            max = min + 1f;
        }
        float height = bottom - top;

        if (gridLines || gridLabels) {
            for (int i = 0; i <= GRID_STEPS; i++) {
                // i = 0 is the bottom edge and i = GRID_STEPS the top; with a height of 100, i = 1
                // gives bottom - 25.
                float y = bottom - height * i / GRID_STEPS;
                if (gridLines) {
                    canvas.drawLine(left, y, right, y, gridPaint);
                }
                // The bottom label is left out; each label is drawn just below its line, offset by
                // the text size.
                if (gridLabels && i > 0) {
                    canvas.drawText(formatLabel(min + (max - min) * i / GRID_STEPS), left + dp(2), y + labelPaint.getTextSize(), labelPaint);
                }
            }
        }

        int count = values.size();
        if (count == 0) {
            return;
        }
        // Five values across 200 px sit 50 px apart; a single value gets step 0.
        float step = count > 1 ? (right - left) / (count - 1) : 0f;
        linePath.reset();
        float prevX = left;
        float prevY = 0f;
        for (int i = 0; i < count; i++) {
            Float v = values.get(i);
            float x = left + step * i;
            // Values are capped at max and mapped linearly: range 0..10, height 100 and value 7
            // give bottom - 70.
            float y = bottom - height * ((v == null ? 0f : Math.min(v, max)) - min) / (max - min);
            if (i == 0) {
                linePath.moveTo(x, y);
            } else if (smoothing) {
                // Both control points sit at the horizontal midpoint, one at the old height and
                // one at the new, so the curve is flat at each data point.
                float midX = (prevX + x) / 2;
                linePath.cubicTo(midX, prevY, midX, y, x, y);
            } else {
                linePath.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
        // A single value is drawn as a flat line across the full width.
        if (count == 1) {
            linePath.lineTo(right, prevY);
            prevX = right;
        }

        // The fill follows the line, then closes along the bottom edge from the last x back to the
        // left.
        fillPath.set(linePath);
        fillPath.lineTo(prevX, bottom);
        fillPath.lineTo(left, bottom);
        fillPath.close();
        fillPaint.setShader(new LinearGradient(0, top, 0, bottom,
                ColorUtils.setAlphaComponent(accentColor, 0x80), ColorUtils.setAlphaComponent(accentColor, 0),
                Shader.TileMode.CLAMP));
        canvas.drawPath(fillPath, fillPaint);

        linePaint.setColor(accentColor);
        canvas.drawPath(linePath, linePaint);
    }

    private static String formatLabel(float value) {
        // Whole values print without decimals, so 5.0 becomes "5"; other values get one decimal in
        // the default locale.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    private float dp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
