// Stand-in for MPAndroidChart (not served here): the row naming each line under the chart.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    private int textColor = Color.BLACK;

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
