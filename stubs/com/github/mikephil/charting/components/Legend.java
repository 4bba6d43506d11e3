// Stand-in for MPAndroidChart's v2 API, which is not served here: the legend's settings.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean word_wrap;
    private float text_size;

    public void setWordWrapEnabled(boolean enabled) {
        word_wrap = enabled;
    }

    public void setTextSize(float size) {
        text_size = size;
    }
}
