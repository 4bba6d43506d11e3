// Stand-in for MPAndroidChart's v2 API, which is not served here: slice labels and their data set.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class PieData {

    private final List<String> x_vals;
    private final PieDataSet data_set;

    public PieData(String[] xVals, PieDataSet dataSet) {
        this.x_vals = Arrays.asList(xVals);
        this.data_set = dataSet;
    }

    public List<String> getXVals() {
        return x_vals;
    }

    public PieDataSet getDataSet() {
        return data_set;
    }
}
