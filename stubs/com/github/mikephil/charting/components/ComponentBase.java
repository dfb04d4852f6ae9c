// Stand-in for MPAndroidChart's chart view (com.github.mikephil.charting), which is not served here.
// Stands in for com.github.mikephil.charting.components.ComponentBase: the enabled flag and text
// colour shared by axes, description and legend. Both only hold their value.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected int mTextColor = 0xFF000000;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }
}
