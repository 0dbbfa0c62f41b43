// Stand-in for MPAndroidChart (not served here): a View that keeps its LineData and draws the
// lines, their points and values, the axis labels (through the axes' formatters), the legend
// and the description on its Canvas. It has no gestures.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;

public class LineChart extends View {
    /**
     * Five labels evenly spread from the lowest to the highest value; the library instead rounds
     * its label steps to readable values.
     */
    private static final int Y_LABELS = 5;
    private static final float LEGEND_TEXT_SIZE = 10f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** There are no gestures to turn on or off. */
    public void setTouchEnabled(boolean enabled) {
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this stub draws nothing at all, whereas the library draws its no-data text
        // in the middle of the view.
        if (data == null) return;
        float pad = 4 * density;
        float legendTop = getHeight() - pad - LEGEND_TEXT_SIZE * density;
        drawLegend(canvas, pad, legendTop);

        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        if (xMin == xMax) { xMin -= 1; xMax += 1; }
        if (yMin == yMax) { yMin -= 1; yMax += 1; }

        // The plot area leaves room for the widest label of each Y axis, the X labels and the
        // legend.
        String[] leftLabels = new String[Y_LABELS], rightLabels = new String[Y_LABELS];
        float leftWidth = 0, rightWidth = 0;
        for (int i = 0; i < Y_LABELS; i++) {
            float value = yMin + (yMax - yMin) * i / (Y_LABELS - 1);
            leftLabels[i] = axisLeft.getFormattedLabel(value);
            rightLabels[i] = axisRight.getFormattedLabel(value);
            leftWidth = Math.max(leftWidth, textPaint(axisLeft).measureText(leftLabels[i]));
            rightWidth = Math.max(rightWidth, textPaint(axisRight).measureText(rightLabels[i]));
        }
        float left = 2 * pad + leftWidth, right = getWidth() - 2 * pad - rightWidth;
        float top = 2 * pad + data.getValueTextSize() * density;
        float bottom = legendTop - 2 * pad - xAxis.getTextSize() * density;
        if (right <= left || bottom <= top) return;

        for (int i = 0; i < Y_LABELS; i++) {
            float y = bottom - (bottom - top) * i / (Y_LABELS - 1) + textPaint(axisLeft).getTextSize() / 3;
            textPaint(axisLeft).setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(leftLabels[i], left - pad, y, paint);
            textPaint(axisRight).setTextAlign(Paint.Align.LEFT);
            canvas.drawText(rightLabels[i], right + pad, y, paint);
        }

        // As many X labels as fit side by side, from two to five.
        Paint xPaint = textPaint(xAxis);
        float labelWidth = Math.max(xPaint.measureText(xAxis.getFormattedLabel(xMin)), xPaint.measureText(xAxis.getFormattedLabel(xMax))) + 2 * pad;
        int xLabels = Math.max(2, Math.min(5, (int) ((right - left) / labelWidth) + 1));
        xPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xLabels; i++) {
            float value = xMin + (xMax - xMin) * i / (xLabels - 1);
            canvas.drawText(xAxis.getFormattedLabel(value), left + (right - left) * i / (xLabels - 1), bottom + pad + xPaint.getTextSize(), xPaint);
        }
        paint.setStrokeWidth(density);
        // Only this bottom line is drawn: the stub has no grid lines, which the library draws by
        // default for both the X and Y axes.
        canvas.drawLine(left, bottom, right, bottom, paint);

        DecimalFormat valueFormat = new DecimalFormat("0.##");
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            float[] xs = new float[set.getEntries().size()], ys = new float[xs.length];
            for (int i = 0; i < xs.length; i++) {
                Entry e = set.getEntries().get(i);
                xs[i] = left + (right - left) * (e.getX() - xMin) / (xMax - xMin);
                ys[i] = bottom - (bottom - top) * (e.getY() - yMin) / (yMax - yMin);
                if (i == 0) path.moveTo(xs[i], ys[i]);
                else path.lineTo(xs[i], ys[i]);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < xs.length; i++) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(xs[i], ys[i], set.getCircleRadius() * density, paint);
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(data.getValueTextSize() * density);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(valueFormat.format(set.getEntries().get(i).getY()), xs[i], ys[i] - pad - set.getCircleRadius() * density, paint);
            }
        }
    }

    /** One colored square and the name per line, then the description at the right. */
    private void drawLegend(Canvas canvas, float pad, float top) {
        float size = LEGEND_TEXT_SIZE * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = pad;
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, top, x + size, top + size, paint);
            x += size + pad;
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setColor(legend.getTextColor());
            canvas.drawText(label, x, top + size * 0.85f, paint);
            x += paint.measureText(label) + 3 * pad;
        }
        String text = description.getText();
        if (text != null && !text.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(legend.getTextColor());
            canvas.drawText(text, getWidth() - pad, top + size * 0.85f, paint);
        }
    }

    /** The shared paint, set to an axis' label style. */
    private Paint textPaint(AxisBase axis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(axis.getTextSize() * density);
        return paint;
    }
}
