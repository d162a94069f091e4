package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.drasalix.myopia.R;

/** Custom component that displays an eye illustration.
 *
 * The eye can be shown open or closed, each in an enabled
 * and a disabled variant.
 *
 * setProgress draws a tinted version of the open eye over
 * the open eye illustration.
 */
public class EyeStatusIcon extends View {
    /**
     * state only ever holds one of these two values; onDraw draws nothing for any other value.
     */
    private static final int EYE_STATE_CLOSED = 0;
    private static final int EYE_STATE_OPEN = 1;
    private static final boolean OPEN_CLOSE_AUTOMATICALLY = false;

    private Drawable iconOpen;
    private Drawable iconOpenTinted;
    private Drawable iconOpenDisabled;
    private Drawable iconClosed;
    private Drawable iconClosedTinted;
    private Drawable iconClosedDisabled;

    /**
     * Target of the tinted overlay. setProgress and onSizeChanged recreate it at full view width, and its height
     * shrinks as progress grows.
     */
    private Bitmap foregroundBitmap;
    private Canvas foregroundCanvas;

    private int state = EYE_STATE_OPEN;
    private boolean isEnabled = true;
    private Rect canvasRect = null;
    /**
     * Last clamped progress, in the range 0 to 1. At 0, onDraw skips the overlay.
     */
    private float ratio = 0f;


    /**
     * All six drawables are loaded once here. They get their bounds only in onSizeChanged, so
     * nothing is visible before the first layout.
     */
    public EyeStatusIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iconOpen = ContextCompat.getDrawable(context, R.drawable.illustration_eye_open);
        iconOpenTinted = ContextCompat.getDrawable(context, R.drawable.illustration_eye_open_tint);
        iconOpenDisabled = ContextCompat.getDrawable(context, R.drawable.illustration_eye_open_disabled);
        iconClosed = ContextCompat.getDrawable(context, R.drawable.illustration_eye_closed);
        iconClosedTinted = ContextCompat.getDrawable(context, R.drawable.illustration_eye_closed_tint);
        iconClosedDisabled = ContextCompat.getDrawable(context, R.drawable.illustration_eye_closed_disabled);
    }

    public EyeStatusIcon(Context context) {
        this(context, null);
    }


    /**
     * Close eye illustration (displays closed eye).
     */
    public void closeEye() {
        // The redraw is requested only on an actual change.
        if (state != EYE_STATE_CLOSED) {
            state = EYE_STATE_CLOSED;
            invalidate();
        }
    }

    /**
     * Open eye illustration (displays open eye).
     */
    public void openEye() {
        if (state != EYE_STATE_OPEN) {
            state = EYE_STATE_OPEN;
            invalidate();
        }
    }

    /**
     * Toggle between "enabled" or "disabled" states.
     * @param enabled True to set state to "enabled", false to set state to "disabled".
     */
    @Override
    public void setEnabled(boolean enabled) {
        // This keeps its own flag instead of calling super, so View's built-in enabled state is
        // not touched. isEnabled below reads the same flag.
        if (isEnabled != enabled) {
            isEnabled = enabled;
            invalidate();
        }
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Sets current progress of the tinted overlay drawn over the
     * open eye. The overlay bitmap gets shorter as the progress grows.
     * @param progress Value clamped between 0.0 and 1.0.
     */
    public void setProgress(float progress) {
        // Progress is ignored while disabled, so ratio keeps its previous value.
        if (isEnabled) {
            // For example, 1.4 becomes 1 and -0.2 becomes 0.
            progress = Math.min(1f, Math.max(0f, progress));
            if (progress != ratio) {
                ratio = progress;
                // Progress 0 only stores the ratio. The old bitmap is kept, but onDraw no longer
                // draws it.
                if (ratio != 0.0f && isEnabled && canvasRect != null && !canvasRect.isEmpty()) {
                    // canvasRect comes from onSizeChanged, so this needs a completed layout. With
                    // a height of 200 and progress 0.25, the bitmap is (0.75 * 200) = 150 px tall.
                    // At progress 1 the product is 0, and max keeps it at 1 px because
                    // createBitmap rejects a zero height.
                    foregroundBitmap = Bitmap.createBitmap(
                            getWidth(),
                            Math.max(1, (int) ((1.0f - progress) * canvasRect.height())),
                            Bitmap.Config.ARGB_8888);
                    // The bitmap starts fully transparent, so only the tinted drawable shows over
                    // the base eye.
                    foregroundBitmap.eraseColor(Color.TRANSPARENT);
                    foregroundCanvas = new Canvas(foregroundBitmap);
                    foregroundCanvas.drawColor(Color.argb(0, 0, 0, 0));
                    invalidate();
                }
            }
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        switch (state) {
            case EYE_STATE_OPEN:
                if (isEnabled) {
                    iconOpen.draw(canvas);
                } else {
                    iconOpenDisabled.draw(canvas);
                }
                // The tinted drawable has the full view bounds but is drawn into the shorter
                // bitmap. Everything below the bitmap height is cut off, so the tint covers the
                // top (1 - ratio) of the eye.
                if (ratio > 0.0f && state == EYE_STATE_OPEN) {
                    // Any exception here is swallowed, so the base eye drawn above still shows.
                    try {
                        iconOpenTinted.draw(foregroundCanvas);
                        canvas.drawBitmap(foregroundBitmap, 0, 0, null);
                    } catch (Exception e) {
                        // Failures drawing the overlay are ignored.
                    }
                }
                break;

            case EYE_STATE_CLOSED:
                if (isEnabled) {
                    iconClosed.draw(canvas);
                } else {
                    iconClosedDisabled.draw(canvas);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every drawable is stretched to the full view. setProgress later uses this rectangle's
        // height.
        canvasRect = new Rect(0, 0, w, h);
        iconOpen.setBounds(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.bottom);
        iconOpenTinted.setBounds(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.bottom);
        iconOpenDisabled.setBounds(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.bottom);
        iconClosed.setBounds(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.bottom);
        iconClosedTinted.setBounds(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.bottom);
        iconClosedDisabled.setBounds(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.bottom);
        if (ratio != 0.0f && !canvasRect.isEmpty()) {
            foregroundBitmap = Bitmap.createBitmap(
                    w,
                    Math.max(1, (int) ((1.0f - ratio) * h)),
                    Bitmap.Config.ARGB_8888);
            foregroundBitmap.eraseColor(Color.TRANSPARENT);
            foregroundCanvas = new Canvas(foregroundBitmap);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
