// Stand-in for MPAndroidChart's chart view (com.github.mikephil.charting), which is not served here.
// Stands in for com.github.mikephil.charting.components.Legend: the chart's legend, of which only
// the enabled flag is used.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
