package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.drasalix.myopia.R;

/** Custom component that displays a stimulus figure: a pattern of three
 * parallel lines, or a star made of several rotated groups of lines.
 */
public class MyopiaView extends View {
  // Color constants
  public static final int LINE_COLOR_BLUE = 0;
  public static final int LINE_COLOR_RED = 1;

  // Types of stimulus
  public static final int TYPE_THREE_LINES = 0;
  public static final int TYPE_STAR = 1;

  private final Paint strokePaint = new Paint();
  private final Paint backgroundPaint = new Paint();

  private int stimulusType = TYPE_THREE_LINES;
  /**
   * Default decimal visual acuity used until setVisualAcuity is called.
   */
  private float dVA = 0.5f;
  private Size canvasSize = null;
  private PointF canvasCenter;
  private float centerCircleRadius;

  private final int colorBlue;
  private final int colorRed;

  /**
   * Line orientation in radians, stored as (180 - degrees). For example, 65 becomes 115 degrees.
   */
  private float angle;
  /**
   * Distance between adjacent lines: stroke width plus space width, in pixels.
   */
  private float ss;

  //DisplayMetrics
  private final DisplayMetrics dm;

  public MyopiaView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // The software layer, dither and anti-aliasing are applied only from API level P.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      strokePaint.setDither(true);
      strokePaint.setAntiAlias(true);
    }
    colorBlue = ContextCompat.getColor(context, R.color.stimulusBlue);
    colorRed = ContextCompat.getColor(context, R.color.stimulusRed);
    strokePaint.setColor(colorBlue);
    backgroundPaint.setColor(ContextCompat.getColor(context, R.color.black));
    // dm must be assigned before setLineWidthFromFaceDistance, which converts millimetres to
    // pixels with it.
    dm = getResources().getDisplayMetrics();
    setLineColor(LINE_COLOR_BLUE);
    // Initial line width assumes a face distance of 200 mm.
    setLineWidthFromFaceDistance(200);
    setAngle(65);
  }

  public MyopiaView(Context context) {
    this(context, null);
  }

  /**
   * Sets the orientation of the parallel lines in degrees.
   * @param degrees Orientation of the lines.
   */
  public void setAngle(float degrees) {
    angle = (float) Math.toRadians(180 - degrees);
  }

  /**
   * Sets line color.
   * @param lineColor a number corresponding to one of the
   *                  following colors: LINE_COLOR_BLUE (0), LINE_COLOR_RED (1)
   */
  public void setLineColor(int lineColor) {
    switch (lineColor) {
      case LINE_COLOR_BLUE:
        strokePaint.setColor(colorBlue);
        break;
      case LINE_COLOR_RED:
        strokePaint.setColor(colorRed);
        break;
    }
  }

  /**
   * Sets type of stimulus to be drawn.
   * By default, the stimulus is a group of three
   * parallel lines that rotate according to the current angle.
   *
   * @param type It is supposed to be used in conjunction with
   *             TYPE_XXX constants on this class.
   */
  public void setStimulusType(int type) {
    stimulusType = type;
  }

  /**
   * Current "Decimal Visual Acuity", where 1.0 is perfect vision.
   * @return Current visual acuity expressed in decimals
   */
  public float getVisualAcuity() {
    return dVA;
  }

  /**
   * Sets current user or patient's "Decimal Visual Acuity" (dVA)
   * @param dVA A fraction (or decimal number) representing
   *            the "Decimal Visual Acuity" (dVA), where 1.0 is perfect
   *            vision.
   */
  public void setVisualAcuity(float dVA) {
    // This neither redraws nor recomputes the widths. Call setLineWidthFromFaceDistance afterwards
    // for the new acuity to take effect.
    this.dVA = dVA;
  }

  /**
   * Sets stroke width in pixels based on the distance between
   * user's face and the device's screen and the user's current
   * visual acuity. The stroke width never goes below a minimum
   * width, and the line spacing is derived from the stroke width.
   * @param faceDistance The distance between the user's
   * face and the screen in millimetres.
   */
  public void setLineWidthFromFaceDistance(float faceDistance) {
    // Worked example with dVA 0.5 at 200 mm: the angle is 1/0.5/60 = 0.0333 degrees. The stroke is
    // 200 * tan(0.0333 degrees) = 0.116 mm, and linearFit gives a space of 0.322 mm. The stroke is
    // capped at 0.75 mm, and both widths are floored at 0.075 mm in pixels.
    float px = faceDistance;
    float dp = 0.075f;
    float minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, dp, dm);               // Minimum width in screen pixels
    float dpx = 1 / dVA / 60f;                                                               // Minimum angle of resolution in degrees
    float radians = (float) Math.toRadians(dpx);
    float size = Math.min(0.75f, px * (float) Math.tan(radians));                       // Current step stroke width in mm
    float spaceSize = linearFit(size, 0.1f, 0.8f, 0.3f, 1.25f);           // Current step space width in mm (adjusted)
    float width = Math.max(minPx, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, size, dm)); // Current stroke width in screen pixels
    float space = Math.max(minPx, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, spaceSize, dm)); // Current space width in screen pixels
    // Grows with the square root of the stroke width, for example 4 px gives sqrt(16000), about
    // 126 px.
    centerCircleRadius = (float) Math.sqrt(4000f * width);                     // Current center circle radius
    strokePaint.setStrokeWidth(width);
    ss = (width + space);                                                                       // Stroke-space interval
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // canvasSize is set in onSizeChanged, so drawing needs a completed layout. The background is
    // drawn first so the lines paint over it.
    canvas.drawRect(0, 0, canvasSize.getWidth(), canvasSize.getHeight(), backgroundPaint); // draw background first
    switch (stimulusType) {
      case TYPE_THREE_LINES:
        drawParallelLines(canvas); // no extra rotation
        break;

      case TYPE_STAR:
        // Six groups at 0, 30, ..., 150 degrees. 180 would repeat the 0 group.
        for (int deg = 0; deg < 180; deg+=30) {
          drawParallelLines(canvas, (float) Math.toRadians(deg));
        }
        // A background-colored disc covers the center, where all groups cross.
        canvas.drawCircle(canvasSize.getWidth() / 2f, canvasSize.getHeight() / 2f, centerCircleRadius, backgroundPaint);
        break;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    canvasSize = new Size(w, h);
    canvasCenter = new PointF(w / 2f, h / 2f);
    super.onSizeChanged(w, h, oldw, oldh);
  }

  // Draw the three parallel lines without extra rotation.
  private void drawParallelLines(Canvas canvas) {
    drawParallelLines(canvas, 0);
  }

  // Draw the three parallel lines rotated by an extra angle (in radians).
  private void drawParallelLines(Canvas canvas, float radOffset) {
    PointF p1 = new PointF();   // initializes x, y to 0, 0
    PointF p2 = new PointF();

    double rad = angle + radOffset;
    float degrees = (float) Math.toDegrees(rad);
    float slope = (float) Math.tan(rad);
    float cos = (float) Math.cos(rad);
    // y = mx + b => b = y - mx
    float y = canvasCenter.y;
    float x = canvasCenter.x;
    float b = y - slope * x;                    // Line through the canvas center

    int nrLines = 3;

    // With 3 lines this is 1, so i runs over -1, 0 and 1, centered on the middle line.
    int numOfLines = (int) Math.floor(nrLines / 2f);

    // Between 269 and 271 degrees the tangent grows too large for y = mx + b, so vertical lines
    // are drawn instead.
    if (degrees <= 269 || degrees >= 271) {

      for (int i = -numOfLines; i <= numOfLines; i++) {

        float off = i * ss;                      // Offset

        // Left/right, starting and ending just outside the canvas
        p1.x = -10;
        p1.y = p1.x * slope + b;
        p2.x = (float) canvasSize.getWidth() + 10;
        p2.y = p2.x * slope + b;

        // Dividing by cos turns the perpendicular spacing into a vertical shift. At 0 radians cos
        // is 1, and the shift equals ss.
        canvas.drawLine(p1.x, p1.y + (off / cos), p2.x, p2.y + (off / cos), strokePaint);
      }

    }
    else {

      // Nearly vertical lines
      for (int i = -numOfLines; i <= numOfLines; i++) {

        float off = i * ss; // offset

        // Top/bottom
        p1.x = x;
        p1.y = 0;
        p2.x = canvasCenter.x;
        p2.y = canvasSize.getHeight();

        // Draw line
        canvas.drawLine(p1.x + off, p1.y, p2.x + off, p2.y, strokePaint);
      }

    }
  }

  // Estimate y = mx + b for the line through (xS, yS) and (xB, yB) at the given x.
  static float linearFit( float x, float xS, float xB, float yS, float yB  ){

    // xS and xB must differ. For example, linearFit(0.45, 0.1, 0.8, 0.3, 1.25) is 0.775, the
    // midpoint.
    float m = (yB - yS) / (xB - xS);
    float b = yS - (m * xS);

    return m * x + b;
  }
}
