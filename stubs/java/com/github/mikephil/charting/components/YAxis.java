// Stand-in for MPAndroidChart's YAxis (part of a chart renderer, not served here).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public void setDrawZeroLine(boolean enabled) {
    }
}
