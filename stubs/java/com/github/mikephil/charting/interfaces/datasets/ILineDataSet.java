// Stand-in for MPAndroidChart (not served here): what the chart reads of one line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    String getLabel();

    int getColor();

    int getCircleColor();

    /** In dp. */
    float getLineWidth();

    /** In dp. */
    float getCircleRadius();
}
