// Stand-in for MPAndroidChart (not served here): an axis beside the chart, left or right.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
