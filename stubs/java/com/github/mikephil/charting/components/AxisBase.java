// Stand-in for MPAndroidChart (not served here): the label style and formatter of an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase {
    private float textSize = 10f;
    private int textColor = Color.BLACK;
    private IAxisValueFormatter formatter;

    /** The size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** The formatter's label, or the value with up to two decimals when none is set. */
    public String getFormattedLabel(float value) {
        if (formatter != null) return formatter.getFormattedValue(value, this);
        return new DecimalFormat("0.##").format(value);
    }
}
