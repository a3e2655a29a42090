/*
 * Formats the value labels drawn on chart entries as percentages with the shared percent
 * formatter. The entry, data set index and viewport are ignored.
 */
package ch.alredex.android.helper.chartformatter;

import ch.alredex.android.helper.NumberFormatters;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PercentValueFormatter implements IValueFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return NumberFormatters.getPercentFormatter().format(value);
    }
}
