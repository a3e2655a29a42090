// Stand-in for MPAndroidChart's ILineDataSet (data of a chart renderer, not served here).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
}
