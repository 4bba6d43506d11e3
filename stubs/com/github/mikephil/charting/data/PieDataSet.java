// Stand-in for MPAndroidChart's v2 API, which is not served here: the slices' values and colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

    private final List<Entry> y_vals;
    private String label;
    private boolean draw_values = true;
    private int[] colors = {0xFF888888};

    public PieDataSet(List<Entry> yVals, String label) {
        this.y_vals = yVals;
        this.label = label;
    }

    public List<Entry> getYVals() {
        return y_vals;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDrawValues(boolean enabled) {
        draw_values = enabled;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /** Colours repeat when there are more slices than colours. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
