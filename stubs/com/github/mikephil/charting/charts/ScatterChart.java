// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.ScatterChart, written for this
// app (org.drasalix.myopia): a View that keeps its ScatterData and draws each entry as a shape
// scaled to the view. Only the members the app's callers use. Not the library's source.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.List;

public class ScatterChart extends AxisChart<ScatterData> {

    /** The shape drawn for each entry. */
    public enum ScatterShape {
        CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScatterChart(Context context) {
        super(context);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (ScatterDataSet set : getData().getDataSets()) {
            float radius = dp(set.getScatterShapeSize()) / 2f;
            List<Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (!isFinite(e.getX()) || !isFinite(e.getY())) continue;
                float x = toPixelX(e.getX());
                float y = toPixelY(e.getY(), set.getAxisDependency());
                if (x < content.left - 1f || x > content.right + 1f
                        || y < content.top - 1f || y > content.bottom + 1f) continue;
                paint.setColor(set.getColor(i));
                canvas.drawCircle(x, y, radius, paint);
                if (set.isDrawValuesEnabled()) {
                    textPaint.setTextSize(dp(set.getValueTextSize()));
                    textPaint.setColor(set.getValueTextColor());
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    String text = set.getValueFormatter().getFormattedValue(e.getY());
                    if (text != null) canvas.drawText(text, x, y - radius - dp(4f), textPaint);
                }
            }
        }
    }
}
