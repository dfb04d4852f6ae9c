// Stand-in for MPAndroidChart's chart view (com.github.mikephil.charting), which is not served here.
// Stands in for com.github.mikephil.charting.components.XAxis. The position only holds its value.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }
}
