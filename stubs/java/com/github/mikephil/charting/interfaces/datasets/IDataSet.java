// Stand-in for MPAndroidChart's IDataSet (data of a chart renderer, not served here).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {
    String getLabel();

    List<T> getValues();

    void setDrawValues(boolean enabled);
}
