// Stand-in for MPAndroidChart's DefaultAxisValueFormatter (part of a chart renderer, not served
// here): formats with the given number of decimal digits.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public class DefaultAxisValueFormatter implements IAxisValueFormatter {
    private final DecimalFormat format = new DecimalFormat();

    public DefaultAxisValueFormatter(int digits) {
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(value);
    }
}
