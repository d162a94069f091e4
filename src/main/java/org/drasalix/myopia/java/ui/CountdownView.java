package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import org.drasalix.myopia.R;

/**
 * Circular countdown made of a coloured disc, a white sector for the current percentage, a black
 * inner disc that leaves only a ring, and an icon on top.
 */
public class CountdownView extends View {

    private RectF canvasRect;
    private Rect fillRect;
    private Rect iconRect;
    /**
     * On an Android canvas 270 degrees is 12 o'clock, and arcs sweep clockwise.
     */
    private float startAngle = 270;
    private float sweepAngle = 360;
    /**
     * Given in dp and converted to pixels in the constructor, for example 2 dp at density 3 gives
     * 6 px.
     */
    private int thickness = 2;

    private final Paint outlinePaint;
    private final Paint warningPaint;
    private final Paint fillPaint;

    private Drawable icon;
    private final Drawable iconDistance;
    private final Drawable iconLight;
    private final Drawable iconTwentyTwenty;
    private final Drawable iconTime;

    private final int colorHorde;
    private final int colorPack;
    private final int colorFew;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        iconDistance = ResourcesCompat.getDrawable(getResources(), R.drawable.svg_distance, null);
        iconTime = ResourcesCompat.getDrawable(getResources(), R.drawable.svg_time, null);
        iconLight = ResourcesCompat.getDrawable(getResources(), R.drawable.svg_light, null);
        iconTwentyTwenty = ResourcesCompat.getDrawable(getResources(), R.drawable.svg_time, null);
        icon = iconTime;

        colorHorde = getResources().getColor(R.color.horde, null);
        colorPack = getResources().getColor(R.color.pack, null);
        colorFew = getResources().getColor(R.color.few, null);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.FILL);
        outlinePaint.setColor(getResources().getColor(R.color.white, null));
        outlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);


        warningPaint = new Paint();
        warningPaint.setStyle(Paint.Style.FILL);
        warningPaint.setColor(getResources().getColor(R.color.horde, null));
        warningPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.black, null));
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        thickness = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                thickness,
                metrics
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Requires onSizeChanged to have run first. The drawing order matters: the full coloured
        // disc, then the white sector, then the black disc inset by thickness, so the colours show
        // only as a ring.
        canvas.drawCircle(canvasRect.centerX(), canvasRect.centerY(), canvasRect.width()/2, warningPaint);
        canvas.drawArc(canvasRect, startAngle, sweepAngle, true, outlinePaint);

        canvas.drawCircle(canvasRect.centerX(), canvasRect.centerY(), fillRect.width()/2f, fillPaint);

        icon.setBounds(iconRect);
        icon.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        canvasRect = new RectF(0, 0, w, h);
        fillRect = new Rect(
                thickness,
                thickness,
                w-thickness,
                h-thickness
        );

        // The icon is inset three ring widths on each side. A 100 px view with 6 px thickness
        // gives bounds 18 to 82.
        iconRect = new Rect(
                3*thickness,
                3*thickness,
                w-3*thickness,
                h-3*thickness
        );

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Negative values are clamped to 0, and 100 or more draws a full white sector. For example, 50
     * gives a 180 degree sweep with colorPack behind it, 33 or less uses colorFew, and above 66
     * uses colorHorde.
     */
    public void setPercentage(float percentage) {
        if (percentage <= 0)
            percentage = 0;

        int color = colorHorde;

        if (percentage < 100) {
            startAngle = 270;
            sweepAngle = (360f / 100f) * percentage;
            if (percentage <= 33)
                color = colorFew;
            else if (percentage <= 66)
                color = colorPack;
        } else {
            startAngle = 270;
            sweepAngle = 360;
        }

        warningPaint.setColor(color);
        invalidate();
    }

    /**
     * Does not invalidate, so the new icon appears on the next redraw. Values with no case keep
     * the current icon.
     */
    public void setType(int type) {
        switch (type){
            case 1:
                icon = iconDistance;
                break;
            case 2:
                icon = iconLight;
                break;
            case 5:
                icon = iconTwentyTwenty;
                break;
            case 3:
                icon = iconTime;
                break;
        }
    }
}
