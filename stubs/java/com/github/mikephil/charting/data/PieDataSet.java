// Stand-in for MPAndroidChart's PieDataSet (data of a chart renderer, not served here): holds its
// entries; the drawing settings are taken and dropped.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    public void setSliceSpace(float space) {
    }

    public void setSelectionShift(float shift) {
    }
}
