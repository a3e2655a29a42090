// Stand-in for MPAndroidChart's IScatterDataSet (data of a chart renderer, not served here).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IScatterDataSet extends IDataSet<Entry> {
}
