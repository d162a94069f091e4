/*
 * Draws a round pie gauge whose arc grows clockwise from 12 o'clock in step with a percentage,
 * filled with one of four resource colours chosen by quartile. setPercentage picks the colour and
 * the sweep angle, setEnabled swaps between the coloured paint and the gray paint, and onDraw
 * layers circles and the arc inside the rectangles that onSizeChanged builds. The type read from
 * the layout attribute (default 40) sets which way the colour order runs. onDraw reads the
 * rectangles, which stay null until onSizeChanged has run.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.drasalix.myopia.R;

public class RemainingTimeView extends View {
    private RectF canvasSize;
    private RectF ovalInnerSize;
    private RectF ovalOuterSize;
    /**
     * In Android canvas degrees 0 is 3 o'clock and angles grow clockwise, so 270 is the top. The
     * 360 sweep shows a full disc until setPercentage is called.
     */
    private float startAngle = 270.0f;
    private float sweepAngle = 360.0f;

    private final int colorHorde;
    private final int colorLots;
    private final int colorPack;
    private final int colorFew;

    private final android.graphics.Paint colorPaint;
    private final android.graphics.Paint grayPaint;
    private final android.graphics.Paint darkenPaint;
    private final android.graphics.Paint whitePaint;
    private android.graphics.Paint actualPaint;
    /**
     * 40 maps low percentages to colorHorde; any other value reverses the order in setPercentage.
     */
    private int type = 40;

    // Constructors
    public RemainingTimeView(final Context context) {
        this(context, null);
    }

    public RemainingTimeView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemainingTimeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        getResources().getDisplayMetrics();

        final int transparentBlack = getResources().getColor(R.color.transparentBlack, null);
        final int white = getResources().getColor(R.color.white, null);
        final int gray = getResources().getColor(R.color.gray, null);
        colorHorde = getResources().getColor(R.color.horde, null);
        colorLots = getResources().getColor(R.color.lots, null);
        colorPack = getResources().getColor(R.color.pack, null);
        colorFew = getResources().getColor(R.color.few, null);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RemainingTimeView, 0, 0);
        try {
            // Reads the first styleable attribute as an integer and falls back to 40. The finally
            // block recycles the TypedArray even if the read throws.
            type = a.getInteger(0, 40);
        } finally {
            a.recycle();
        }

        // create the paint to draw the arc
        colorPaint = new android.graphics.Paint();
        colorPaint.setStyle(android.graphics.Paint.Style.FILL);
        colorPaint.setFlags(android.graphics.Paint.ANTI_ALIAS_FLAG);
        colorPaint.setColor(colorHorde);

        // paint to draw the arc if not enabled
        grayPaint = new android.graphics.Paint();
        grayPaint.setStyle(android.graphics.Paint.Style.FILL);
        grayPaint.setFlags(android.graphics.Paint.ANTI_ALIAS_FLAG);
        grayPaint.setColor(gray);

        // darken components around the arc
        darkenPaint = new android.graphics.Paint();
        darkenPaint.setStyle(android.graphics.Paint.Style.FILL);
        darkenPaint.setFlags(android.graphics.Paint.ANTI_ALIAS_FLAG);
        darkenPaint.setColor(transparentBlack);

        // small circle inside arc to smooth sectors
        whitePaint = new android.graphics.Paint();
        whitePaint.setStyle(android.graphics.Paint.Style.FILL);
        whitePaint.setFlags(android.graphics.Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(white);

        // Starts on colorPaint; since setPercentage recolours that same object, colour changes
        // show while enabled.
        actualPaint = colorPaint;
    }

    public void setPercentage(int percentage) {
        // Clamps zero and negatives to 1, so the gauge always shows at least a 3.6° sliver and the
        // first quartile colour.
        percentage = Math.max(percentage, 1);
        if (type == 40) {
            // Bounds are inclusive: with type 40, 25 gives colorHorde and 26 gives colorLots.
            if (percentage <= 25)
                colorPaint.setColor(colorHorde);
            else if (percentage <= 50)
                colorPaint.setColor(colorLots);
            else if (percentage <= 75)
                colorPaint.setColor(colorPack);
            else
                colorPaint.setColor(colorFew);
        } else {
            // Reversed mapping: for example 10 gives colorFew and 90 gives colorHorde.
            if (percentage <= 25)
                colorPaint.setColor(colorFew);
            else if (percentage <= 50)
                colorPaint.setColor(colorPack);
            else if (percentage <= 75)
                colorPaint.setColor(colorLots);
            else
                colorPaint.setColor(colorHorde);

        }

        // Each percent is 3.6°, so 40 gives 144°. 100 and above is capped at a full 360° circle.
        if (percentage < 100) {
            startAngle = 270;
            sweepAngle = (percentage) * 3.6f;
        } else {
            startAngle = 270;
            sweepAngle = 360;
        }
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled draws the base disc and the arc in gray, but keeps the sweep that was last set.
        if (enabled)
            actualPaint = colorPaint;
        else
            actualPaint = grayPaint;
        invalidate();
    }

    public void setType(int t) {
        this.type = t;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Layer order matters. First a full disc in the active paint, then the translucent darken
        // layer over all of it, then the arc redrawn undimmed, so the part outside the arc stays
        // darker.
        canvas.drawCircle(canvasSize.centerX(), canvasSize.centerY(), canvasSize.width() / 2, actualPaint);
        canvas.drawCircle(canvasSize.centerX(), canvasSize.centerY(), canvasSize.width() / 2, darkenPaint);
        canvas.drawArc(canvasSize, startAngle, sweepAngle, true, actualPaint);

        // A darkened disc inset 5%, then a white disc inset 6%, leave a coloured ring with a thin
        // dark inner edge. With w = 200 the ring spans radii 90–100, there is a 2 px dark line at
        // 88–90, and the centre is white. The radii come from width only.
        canvas.drawCircle(ovalOuterSize.centerX(), ovalOuterSize.centerY(), ovalOuterSize.width() / 2, darkenPaint);
        canvas.drawCircle(ovalInnerSize.centerX(), ovalInnerSize.centerY(), ovalInnerSize.width() / 2, whitePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilt on every size change from the new w and h.
        canvasSize = new RectF(0f, 0f, w, h);
        ovalOuterSize = new RectF(0.05f * w, 0.05f * h, 0.95f * w, 0.95f * h);
        ovalInnerSize = new RectF(0.06f * w, 0.06f * h, 0.94f * w, 0.94f * h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
