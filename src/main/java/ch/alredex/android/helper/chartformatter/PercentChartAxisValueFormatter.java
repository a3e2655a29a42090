/*
 * Formats chart axis labels through the app's shared percent formatter, so axis ticks match
 * percentages shown elsewhere.
 */
package ch.alredex.android.helper.chartformatter;

import ch.alredex.android.helper.NumberFormatters;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class PercentChartAxisValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return NumberFormatters.getPercentFormatter().format(value);
    }
}
