// Stand-in for MPAndroidChart's chart view (com.github.mikephil.charting), which is not served here.
// Stands in for com.github.mikephil.charting.components.YAxis: the chart's left and right axes.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
