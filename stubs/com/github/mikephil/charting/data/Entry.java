// Stand-in for MPAndroidChart's v2 API, which is not served here: a value at an x index.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final int x_index;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.x_index = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return x_index;
    }
}
