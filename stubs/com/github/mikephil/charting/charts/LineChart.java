// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart, written for this
// app (org.drasalix.myopia): a View that keeps its LineData and draws each LineDataSet plainly
// (line or smoothed curve, optional fill, dashes, circles and values) scaled to the view. Only the
// members the app's callers use. Not the library's source.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends AxisChart<LineData> {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : getData().getDataSets()) {
            List<PointF> points = new ArrayList<>();
            List<Entry> shown = new ArrayList<>();
            for (Entry e : set.getEntries()) {
                if (!isFinite(e.getX()) || !isFinite(e.getY())) continue;
                points.add(new PointF(toPixelX(e.getX()), toPixelY(e.getY(), set.getAxisDependency())));
                shown.add(e);
            }
            if (points.isEmpty()) continue;
            Path line = buildPath(points, set.getMode());

            canvas.save();
            canvas.clipRect(content);
            if (set.isDrawFilledEnabled() && points.size() > 1) {
                Path fill = new Path(line);
                fill.lineTo(points.get(points.size() - 1).x, content.bottom);
                fill.lineTo(points.get(0).x, content.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            float[] dash = set.getDashIntervals();
            // A dash with no "on" length leaves the line invisible.
            boolean drawLine = dash == null || dash[0] > 0f;
            if (drawLine && points.size() > 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1f));
                paint.setColor(set.getColor());
                paint.setPathEffect(dash == null ? null
                        : new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(set.getDashPhase())));
                canvas.drawPath(line, paint);
                paint.setPathEffect(null);
            }
            canvas.restore();

            float radius = set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0f;
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                for (PointF p : points) {
                    if (inside(p)) canvas.drawCircle(p.x, p.y, radius, paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                textPaint.setTextSize(dp(set.getValueTextSize()));
                textPaint.setColor(set.getValueTextColor());
                textPaint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < points.size(); i++) {
                    PointF p = points.get(i);
                    if (!inside(p)) continue;
                    String text = set.getValueFormatter().getFormattedValue(shown.get(i).getY());
                    if (text != null) canvas.drawText(text, p.x, p.y - radius - dp(4f), textPaint);
                }
            }
        }
    }

    private boolean inside(PointF p) {
        return p.x >= content.left - 1f && p.x <= content.right + 1f
                && p.y >= content.top - 1f && p.y <= content.bottom + 1f;
    }

    /** Straight segments, or for CUBIC_BEZIER a smooth curve through every point. */
    private static Path buildPath(List<PointF> pts, LineDataSet.Mode mode) {
        Path path = new Path();
        path.moveTo(pts.get(0).x, pts.get(0).y);
        int n = pts.size();
        for (int i = 0; i < n - 1; i++) {
            PointF p1 = pts.get(i);
            PointF p2 = pts.get(i + 1);
            if (mode == LineDataSet.Mode.CUBIC_BEZIER) {
                // Control points follow the direction between each point's neighbours.
                PointF p0 = pts.get(Math.max(i - 1, 0));
                PointF p3 = pts.get(Math.min(i + 2, n - 1));
                float k = 0.2f;
                path.cubicTo(p1.x + (p2.x - p0.x) * k, p1.y + (p2.y - p0.y) * k,
                        p2.x - (p3.x - p1.x) * k, p2.y - (p3.y - p1.y) * k,
                        p2.x, p2.y);
            } else {
                path.lineTo(p2.x, p2.y);
            }
        }
        return path;
    }
}
