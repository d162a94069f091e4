package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.regex.Pattern;

import org.drasalix.myopia.R;

/**
 * Draws text whose height is derived from a visual acuity and a face distance, on a solid
 * background.
 */
public class ScalingTextView extends View {
    final private Paint tp; // text paint
    final private Paint bp; // background paint

    public static final int TEXT_COLOR_BLUE = 0;
    public static final int TEXT_COLOR_WHITE = 1;
    public static final int TEXT_COLOR_BLACK = 2;

    /**
     * Fraction of normal acuity; the angle scales by 1/dVA, so 0.3 enlarges it about 3.33 times.
     */
    private float dVA = 0.3f; // 30 % Visual Acuity

    private float textSizePx = 0;
    private String[] multilineString;

    private RectF canvasRect = null;
    private RectF textRect = null;

    private final int colorBlue;
    private final int colorWhite;
    private final int colorBlack;
    private final DisplayMetrics dm;

    // Constructors
    public ScalingTextView(final Context context) {
        this(context, null);
    }

    public ScalingTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        colorBlue = ContextCompat.getColor(context, R.color.stimulusBlue);
        colorWhite = ContextCompat.getColor(context, R.color.white);
        colorBlack = ContextCompat.getColor(context, R.color.stimulusBlack);
        dm = getResources().getDisplayMetrics();

        // text paint
        tp = new Paint();
        tp.setTypeface(Typeface.DEFAULT);
        // Requests the small-caps font feature.
        tp.setFontFeatureSettings("smcp");
        tp.setHinting(Paint.HINTING_ON);
        tp.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        // background paint
        bp = new Paint();

        // Default text
        setText(context.getText(R.string.quote_einstein_1));

        // Make default text color blue
        setTextColor(TEXT_COLOR_BLUE);

        // Default visual acuity is 30 % and distance is 400mm
        setTextSizeFromFaceDistance(400);
    }

    /**
     * Set text to print, it will be split into lines at each newline.
     *
     * @param text text to print
     */
    public void setText(final CharSequence text) {
        // This is all we need to do to have multi-line text
        final Pattern pattern = Pattern.compile("\n");
        // Pattern.split drops trailing empty strings, so "a\n\n" gives one line. Empty text gives
        // one empty line.
        multilineString = pattern.split(text);
    }

    /**
     * Sets the text color and background color.
     *
     * @param color Options: {@link #TEXT_COLOR_BLUE}, {@link #TEXT_COLOR_WHITE} or {@link #TEXT_COLOR_BLACK}
     */
    public void setTextColor(int color) {
        // Any other value keeps the previous colors. Nothing is invalidated here.
        switch (color) {
            case TEXT_COLOR_WHITE:
                tp.setColor(colorWhite);
                bp.setColor(colorBlack);
                break;
            case TEXT_COLOR_BLACK:
                tp.setColor(colorBlack);
                bp.setColor(colorWhite);
                break;

            case TEXT_COLOR_BLUE:
                tp.setColor(colorBlue);
                bp.setColor(colorBlack);
                break;
        }

    }

    public float getVisualAcuity() {
        return dVA;
    }

    /**
     * Does not recompute the text size; call setTextSizeFromFaceDistance afterwards. Must be
     * non-zero because it is used as a divisor.
     */
    public void setVisualAcuity(float dVA) {
        this.dVA = dVA;
    }

    /**
     * Set the text size according to the face distance
     * Invalidate the view.
     *
     * @param tdm the face distance in mm
     */
    public void setTextSizeFromFaceDistance(float tdm) {
        setTextSizeFromFaceDistance(tdm, true);
    }

    /**
     * Set the text size according to the face distance and internal calculation (visual acuity etc... )
     *
     * @param tdm        the face distance in Millimeters
     * @param invalidate true if you wish to force an Invalidation of the view
     */
    public void setTextSizeFromFaceDistance(float tdm, boolean invalidate) {
        // half of the 5 arcmin angle, scaled by the visual acuity
        double gamma = Math.toRadians((1.0f / dVA) * 5.0f / 60.0f / 2.0f);
        // height that subtends the full angle at the given distance
        float value = (float) (2 * tdm * Math.tan(gamma));
        // Convert millimeters to pixels
        textSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, value, dm);

        // Example: dVA 0.3 and 400 mm give about 0.1389 degrees of half-angle. The height is 2 ×
        // 400 × tan of that, about 1.94 mm, before conversion to pixels.
        if (invalidate)
            invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until onSizeChanged has supplied the rectangles.
        if (canvasRect != null) {
            // Background and text color
            tp.setTextSize(textSizePx);

            canvas.drawRect(canvasRect, bp);

            // Each line is centered horizontally. Vertically, every line starts from the position
            // that centers one line and is pushed down by i line spacings, so the block grows
            // downward from the middle. textRect is only scratch space here.
            for (int i = 0; i < multilineString.length; i++) {
                textRect.right = tp.measureText(multilineString[i], 0, multilineString[i].length());
                textRect.bottom = tp.descent() - tp.ascent();
                textRect.left = (canvasRect.width() - textRect.right) / 2.0f;
                textRect.top = (canvasRect.height() - textRect.bottom) / 2.0f;

                // ascent is negative, so subtracting it turns the top edge into the baseline.
                canvas.drawText(multilineString[i], textRect.left, textRect.top - tp.ascent() + i * tp.getFontSpacing(), tp);
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        canvasRect = new RectF(0f, 0f, w, h);
        textRect = new RectF(0f, 0f, w, h);
    }
}
