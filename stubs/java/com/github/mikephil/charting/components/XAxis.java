// Stand-in for MPAndroidChart (not served here): the axis below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
