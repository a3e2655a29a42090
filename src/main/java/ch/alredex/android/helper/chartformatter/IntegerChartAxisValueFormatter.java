/*
 * Formats chart axis labels through the shared integer formatter without grouping separators, so
 * the label for 2020 reads 2020, not 2,020.
 */
package ch.alredex.android.helper.chartformatter;

import ch.alredex.android.helper.NumberFormatters;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class IntegerChartAxisValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return NumberFormatters.getIntegerNoGroupingFormat().format(value);
    }
}
