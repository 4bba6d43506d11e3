// Stand-in for MPAndroidChart's v2 API, which is not served here: a plain pie, one slice per
// entry, sized by its value, in the data set's colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

public class PieChart extends View {

    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private boolean use_percent_values;
    private boolean draw_slice_text = true;
    private boolean draw_hole = true;
    private String description = "";

    public PieChart(Context context) {
        super(context);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setUsePercentValues(boolean enabled) {
        use_percent_values = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        draw_slice_text = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        draw_hole = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Unlike MPAndroidChart's PieChart, this stub draws only the filled wedges: no centre hole,
     * slice text, values, legend or description, so the flags set above change nothing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            // With no data this stub draws nothing, where the library shows a no-data message.
            return;
        }
        List<Entry> entries = data.getDataSet().getYVals();
        float total = 0;
        for (Entry entry : entries) {
            total += entry.getVal();
        }
        if (total <= 0) {
            return;
        }
        float side = Math.min(getWidth(), getHeight());
        RectF bounds = new RectF((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
        float start = -90;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360 * entries.get(i).getVal() / total;
            paint.setColor(data.getDataSet().getColor(i));
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
