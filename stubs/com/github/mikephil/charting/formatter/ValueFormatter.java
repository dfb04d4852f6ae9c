// Stand-in for MPAndroidChart's chart view (com.github.mikephil.charting), which is not served here.
// Stands in for com.github.mikephil.charting.formatter.ValueFormatter: the type an axis holds as
// its label formatter.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
}
