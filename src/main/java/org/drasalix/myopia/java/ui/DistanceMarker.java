package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import org.drasalix.myopia.R;
import org.drasalix.myopia.java.utils.Utils;

/**
 * Marker placed vertically by distance on a logarithmic scale. Its balloon text carries an arrow
 * symbol as a tinted compound drawable.
 */
public class DistanceMarker extends LinearLayout {

    /*
        constants
     */

    public static final int MARKER_TYPE_NORMAL = 0;
    public static final int MARKER_TYPE_REFERENCE = 1;

    public static final int MARKER_COLOR_WHITE = 0;
    public static final int MARKER_COLOR_RED = 1;
    public static final int MARKER_COLOR_GRAY = 2;

    private static final int MARKER_SYMBOL_OUT_OF_RANGE_LOW = 0;
    private static final int MARKER_SYMBOL_NORMAL = 1;
    private static final int MARKER_SYMBOL_OUT_OF_RANGE_HIGH = 2;

    /*
        variables
        ... pre-set
     */

    private float armsLength = 0.65f * 1000;

    /*
        variables
        ... tracking
     */

    private int canvasHeight = 1920;

    private int currentType = MARKER_TYPE_NORMAL;
    private int currentSymbol = MARKER_SYMBOL_NORMAL;
    private int currentColor = MARKER_COLOR_WHITE;

    private int defaultColor = MARKER_COLOR_WHITE;

    private String saying = "";

    private boolean baloonVisible = true;

    private float currentDistance = 0;

    /*
        objects
     */

    CharSequence memory;

    LinearLayout ll_container;
    TextView tv_baloon;
    Drawable markerNormal;
    Drawable markerLow;
    Drawable markerHigh;
    String moveCloser;
    String moveAway;
    String holdHere;

    int colorRed;
    int colorGray;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clearSaying = this::sayNothing;

    /*
        constructor
     */

    public DistanceMarker(Context context) {
        this(context, null);
    }

    public DistanceMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DistanceMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.layout_distance_marker, this, true);
        }
        ll_container = findViewById(R.id.ll_container);

        tv_baloon = findViewById(R.id.tv_baloon);

        markerLow = ContextCompat.getDrawable(context, R.drawable.ic_distance_marker_down);
        markerNormal = ContextCompat.getDrawable(context, R.drawable.ic_distance_marker);
        markerHigh = ContextCompat.getDrawable(context, R.drawable.ic_distance_marker_up);

        moveAway = context.getString(R.string.move_away_please);
        moveCloser = context.getString(R.string.move_closer);
        holdHere = context.getString(R.string.hold_here);

        colorGray = ContextCompat.getColor(context, R.color.gray);
        colorRed = ContextCompat.getColor(context, R.color.red);
    }

    /*
        public methods
     */

    public void setType(int type) {
        // Only a switch to reference changes colours. Switching back to normal keeps gray as the
        // default.
        if (currentType != type) {
            currentType = type;

            if (type == MARKER_TYPE_REFERENCE) {
                defaultColor = MARKER_COLOR_GRAY;
                setMarkerColor(MARKER_COLOR_GRAY);
            }
        }
    }

    public void setMarkerSymbol(int symbol) {
        if (currentSymbol != symbol) {
            currentSymbol = symbol;

            // currentColor is reset so that setMarkerColor(oldColor) below passes its change check
            // and tints the newly set drawable.
            int oldColor = currentColor;
            currentColor = MARKER_COLOR_WHITE;

            switch (symbol) {
                case MARKER_SYMBOL_OUT_OF_RANGE_HIGH:
                    tv_baloon.setCompoundDrawablesWithIntrinsicBounds(null, null, markerHigh, null);
                    break;
                case MARKER_SYMBOL_NORMAL:
                    tv_baloon.setCompoundDrawablesWithIntrinsicBounds(null, null, markerNormal, null);
                    break;
                case MARKER_SYMBOL_OUT_OF_RANGE_LOW:
                default:
                    tv_baloon.setCompoundDrawablesWithIntrinsicBounds(null, null, markerLow, null);
                    break;
            }

            setMarkerColor(oldColor);
        }
    }

    /**
     * An unknown colour value is stored but leaves the tint as it was.
     */
    public void setMarkerColor(int color) {
        if (currentColor != color) {
            currentColor = color;

            switch (color) {
                case MARKER_COLOR_RED:
                    TextViewCompat.setCompoundDrawableTintList(tv_baloon, new ColorStateList(new int[][]{new int[0]}, new int[]{colorRed}));
                    break;
                case MARKER_COLOR_GRAY:
                    TextViewCompat.setCompoundDrawableTintList(tv_baloon, new ColorStateList(new int[][]{new int[0]}, new int[]{colorGray}));
                    break;
                case MARKER_COLOR_WHITE:
                    TextViewCompat.setCompoundDrawableTintList(tv_baloon, null);
                    break;
            }
        }
    }

    private void showBaloon() {
        if (!baloonVisible) {
            tv_baloon.setBackgroundResource(R.drawable.bg_distance_marker);
            tv_baloon.setText(memory);
            tv_baloon.setSelected(false);
            baloonVisible = true;
        }
    }

    /**
     * The text is kept in memory so that showBaloon can restore it. The size is reset because
     * saySomething may have scaled it.
     */
    private void hideBaloon() {
        if (baloonVisible) {
            memory = tv_baloon.getText();
            tv_baloon.setBackgroundResource(0);
            tv_baloon.setText("");
            tv_baloon.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.fontSizeP));
            baloonVisible = false;
        }
    }

    public void move(float distance) {

        float position = Utils.linearFit(distance / armsLength, 0, 1, 0, canvasHeight);

        // relative position, clamped to [0.1, 1] so the logarithmic scale stays finite
        float pos = Math.max(0.1f, Math.min(position, canvasHeight) / canvasHeight);

        // This equals -canvasHeight * log10(pos). With height 1920, pos 1 gives 0 (top), pos 0.5
        // gives about 578, and pos 0.1 gives 1920 (bottom).
        float y = canvasHeight - ((float) Math.log10(pos) + 1) * canvasHeight;

        // Because pos stays within [0.1, 1], these branches are hit only at the clamped ends.
        if (y <= 0) {

            setMarkerSymbol(MARKER_SYMBOL_OUT_OF_RANGE_HIGH);
        } else if (y >= canvasHeight) {

            setMarkerSymbol(MARKER_SYMBOL_OUT_OF_RANGE_LOW);
        } else {

            setMarkerSymbol(MARKER_SYMBOL_NORMAL);
        }

        setY(y);

        // Kept for the font scaling in saySomething.
        currentDistance = distance;
    }

    public void sayNothing() {
        saying = "";
        tv_baloon.setText("");
        hideBaloon();
    }

    public void sayGoodAndDisappear() {
        saying = getContext().getString(R.string.good);
        tv_baloon.setText(saying);
        tv_baloon.setSelected(true);
        handler.removeCallbacks(clearSaying);
        handler.postDelayed(clearSaying, 2000);
    }

    public void saySomething(String text) {
        saySomething(text, false);
    }

    public void saySomething(String text, boolean isPercentageScale) {

        // The text is only replaced when it differs, so repeated calls with the same text do not
        // re-show a hidden balloon.
        if (!saying.equals(text)) {
            handler.removeCallbacks(clearSaying);
            saying = text;
            showBaloon();
            tv_baloon.setText(text);
        }

        if (isPercentageScale && currentDistance != 0) {

            // Text grows once the distance is past half an arm's length. At a distance equal to
            // armsLength the scale is 2, so the font is twice fontSizeP.
            float scale = Math.max(1, currentDistance * 2 / armsLength);

            tv_baloon.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * getResources().getDimension(R.dimen.fontSizeP)));
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /**
     * Call once the arm length and canvas height are known. The start distance is 250 for the
     * normal type and 300 for the reference type, in the same unit as armsLength.
     */
    public void init(float armsLength, int canvasHeight) {

        currentColor = defaultColor;

        this.armsLength = armsLength;
        this.canvasHeight = canvasHeight;
        move(currentType * 50 + 250);
        sayNothing();
        hide();
    }

}
