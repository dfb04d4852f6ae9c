// Stand-in for MPAndroidChart's chart view (com.github.mikephil.charting), which is not served here.
// Stands in for com.github.mikephil.charting.components.Description: the chart's description
// label, of which only the enabled flag is used.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
