package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.drasalix.myopia.R;

/**
 * Circular button that inflates its own layout and handles touches itself: it tints the background
 * while pressed and ignores releases that come less than a second after the previous one.
 */
public class ButtonCircular extends LinearLayout implements View.OnTouchListener {

    int backgroundHoverColor;
    int backgroundColor;
    /**
     * Starts at construction time, so a release within 1000 ms of creating the view does not
     * click.
     */
    long lastTouch = System.currentTimeMillis();

    LinearLayout ll_container;
    ImageView iv_content;
    TextView tv_baloon;
    Drawable drawable;
    private int secretCounter;
    private boolean isEnabled;
    private final int backgroundDisabledColor;
    private boolean backgroundIsTransparent = false;

    public ButtonCircular(Context context) {
        this(context, null);
    }

    public ButtonCircular(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ButtonCircular(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        secretCounter = 0;
        isEnabled = true;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int content = 4;
        int type = 0;

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonCircular, 0, 0);

        try {
            // Styleable indices 1 and 2. The defaults are type 0 (regular layout) and content 4,
            // which matches no case in setType, so only the default tint is applied.
            type = a.getInteger(1, 0);
            content = a.getInteger(2, 4);
        } catch (Exception e) {
            // If reading fails, any value read before the failure is kept and the others stay at
            // their defaults.
            Log.e("ButtonCircular.java", "UnsupportedOperationException: Can't convert value at index 1 to integer");
        } finally {
            // Recycled in finally so the TypedArray is released even when reading throws.
            a.recycle();
        }

        if (inflater != null) {
            // Type 0 selects the regular layout; any other value selects the small one.
            if (type == 0)
                inflater.inflate(R.layout.button_circular, this, true);
            else
                inflater.inflate(R.layout.button_circular_small, this, true);
        }

        ll_container = findViewById(R.id.bt_container);
        iv_content = findViewById(R.id.bt_content);

        tv_baloon = findViewById(R.id.tv_baloon);

        // Every tint in this class goes to this background drawable of the image view, not to the
        // container.
        drawable = iv_content.getBackground();

        backgroundDisabledColor = ResourcesCompat.getColor(getResources(), R.color.darkGray, null);
        backgroundHoverColor = ResourcesCompat.getColor(getResources(), R.color.primaryDark, null);
        backgroundColor = ResourcesCompat.getColor(getResources(), R.color.primary, null);

        // Must run after the colours above are loaded: some cases replace them, and setType always
        // ends by tinting with backgroundColor.
        setType(content);

        setOnTouchListener(this);

    }

    /**
     * A value with no case keeps the current image but still re-tints. Colours, tints and the
     * transparent flag set by one case are not reset by a later call with another value.
     */
    public void setType(int type) {
        switch (type) {
            case 26:
                iv_content.setImageResource(R.drawable.svg_chat);
                break;
            case 29:
                iv_content.setImageResource(R.drawable.svg_supervision);
                break;
            case 21:
                iv_content.setImageResource(R.drawable.ic_question);
                break;
            case 27:
                iv_content.setImageResource(R.drawable.svg_call);
                break;
            case 7:
                iv_content.setImageResource(R.drawable.svg_appointment);
                break;
            case 2:
                iv_content.setImageResource(R.drawable.svg_accept);
                break;
            case 15:
                backgroundHoverColor = ResourcesCompat.getColor(getResources(), R.color.transparentBlack, null);
                backgroundColor = ResourcesCompat.getColor(getResources(), R.color.transparent, null);
                iv_content.setImageResource(R.drawable.ic_baseline_arrow_forward_24);
                // Mirrors the forward arrow so it points backwards.
                iv_content.setScaleX(-1);
                // Tells setEnabled to leave this background untinted; alpha alone shows the
                // disabled state.
                backgroundIsTransparent = true;
                break;
            case 6:
                backgroundHoverColor = ResourcesCompat.getColor(getResources(), R.color.transparentBlack, null);
                backgroundColor = ResourcesCompat.getColor(getResources(), R.color.transparent, null);
                iv_content.setImageResource(R.drawable.svg_close);
                backgroundIsTransparent = true;
                break;
            case 10:
                iv_content.setImageResource(R.drawable.svg_pencil);
                break;
            case 8:
                iv_content.setImageResource(R.drawable.ic_diskette);
                backgroundHoverColor = ResourcesCompat.getColor(getResources(), R.color.darkGreen, null);
                backgroundColor = ResourcesCompat.getColor(getResources(), R.color.statusPraise, null);
                break;
            case 33:
                iv_content.setImageResource(R.drawable.svg_search);
                break;
            case 5:
                iv_content.setImageResource(R.drawable.svg_close);
                iv_content.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.white, null)));
                backgroundHoverColor = ResourcesCompat.getColor(getResources(), R.color.darkError, null);
                backgroundColor = ResourcesCompat.getColor(getResources(), R.color.statusWarning, null);
                break;
            case 11:
                iv_content.setImageResource(R.drawable.svg_pencil);
                iv_content.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.primary, null)));
                backgroundHoverColor = ResourcesCompat.getColor(getResources(), R.color.semiTransparentWhite, null);
                backgroundColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
                break;
            case 14:
                iv_content.setImageResource(R.drawable.ic_baseline_arrow_forward_24);
                break;
        }

        drawable.setTint(backgroundColor);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The press tint is applied on ACTION_DOWN and removed on ACTION_UP or ACTION_CANCEL, and
        // only while enabled.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled) {
            drawable.setTint(backgroundHoverColor);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL && isEnabled) {
            drawable.setTint(backgroundColor);
        } else if (event.getAction() == MotionEvent.ACTION_UP && isEnabled) {
            drawable.setTint(backgroundColor);
            // lastTouch is updated on every release, including suppressed ones. With releases at
            // 0, 800 and 1600 ms, neither of the last two clicks.
            if (System.currentTimeMillis() - lastTouch >= 1000) {
                v.performClick();
            }
            lastTouch = System.currentTimeMillis();
        }
        // Every event is consumed, so clicks only ever come from the performClick call above.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Mirrored into a field because onTouch reads it.
        isEnabled = enabled;
        if (enabled) {
            setAlpha(1f);
            if (!backgroundIsTransparent)
                drawable.setTint(backgroundColor);
        } else {
            setAlpha(0.5f);
            if (!backgroundIsTransparent)
                drawable.setTint(backgroundDisabledColor);
        }

    }

    /**
     * returns true, if 'countLimit' was reached, due to multiple consecutive calls
     * @param countLimit number of calls needed before true is returned
     * @return true, if number of calls since the last reset reached countLimit; the counter is then reset
     */
    public boolean checkSecretCounter(int countLimit) {
        secretCounter += 1;

        // A countLimit of 1 or less returns true on every call.
        if (secretCounter >= countLimit) {
            secretCounter = 0;
            return true;
        }

        return false;
    }

}
