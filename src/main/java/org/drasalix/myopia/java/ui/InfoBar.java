/*
 * Displays a one-line message strip with a leading icon. An integer type code decides the icon and
 * whether the text view is activated and selected. The constructor reads the type, defaulting to
 * ON, and the text from XML attributes. At runtime, show makes the strip visible, applies a type
 * and can replace the text and click listener, and hide removes it from the layout.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.drasalix.myopia.R;

public class InfoBar extends LinearLayout {
    private final TextView tv_infobar;

    /**
     * These are the only codes setType recognizes. Any other value leaves the icon and state flags
     * as they were.
     */
    private static final int OFF = 0;
    private static final int ON = 1;
    private static final int CONNECT_WITH_HELMET = 16;
    private static final int END_OF_SESSION = 25;
    private static final int TIME_TO_TAKE_A_BREAK = 36;

    public InfoBar(Context context) {
        this(context, null);
    }


    public InfoBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.layout_infobar, this, true);
        }
        tv_infobar = findViewById(R.id.tv_infobar);
        // The TypedArray is recycled in the finally block even if setType or setText throws.
        TypedArray attrsInfoBar = getContext().obtainStyledAttributes(attrs, R.styleable.InfoBar, 0, 0);
        try {
            setType(attrsInfoBar.getInteger(R.styleable.InfoBar_type, ON));
            tv_infobar.setText(attrsInfoBar.getText(R.styleable.InfoBar_android_text));
        } finally {
            attrsInfoBar.recycle();
        }
    }

    /**
     * Icons are set as relative start drawables, so they follow the layout direction. ON is
     * activated only, CONNECT_WITH_HELMET is selected only, and OFF is neither. END_OF_SESSION and
     * TIME_TO_TAKE_A_BREAK are both activated and selected.
     */
    public void setType(int type) {
        switch (type) {
            case ON:
                tv_infobar.setActivated(true);
                tv_infobar.setSelected(false);
                tv_infobar.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_accept, 0, 0, 0);
                break;
            case CONNECT_WITH_HELMET:
                tv_infobar.setActivated(false);
                tv_infobar.setSelected(true);
                tv_infobar.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.bg_icon_connect_device, 0, 0, 0);
                break;
            case OFF:
                tv_infobar.setActivated(false);
                tv_infobar.setSelected(false);
                tv_infobar.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_reject, 0, 0, 0);
                break;
            case END_OF_SESSION:
                tv_infobar.setActivated(true);
                tv_infobar.setSelected(true);
                tv_infobar.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_baseline_emoji_events_24, 0, 0, 0);
                break;
            case TIME_TO_TAKE_A_BREAK:
                tv_infobar.setActivated(true);
                tv_infobar.setSelected(true);
                tv_infobar.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_time, 0, 0, 0);
                break;
        }
    }

    /**
     * Passing an empty string keeps whatever text is already shown.
     */
    public void show(int type) {
        show(type, "", null);
    }

    public void show(int type, String text) {
        show(type, text, null);
    }

    public void show(int type, String text, OnClickListener listener) {
        setVisibility(View.VISIBLE);
        setType(type);
        // An empty string means keep the current text, so only non-empty text replaces it.
        if (!text.equals("")) {
            tv_infobar.setText(text);
        }
        // A null listener does not clear the one set by an earlier show call.
        if (listener != null) {
            tv_infobar.setOnClickListener(listener);
        }
    }

    public void setText(String text) {
        tv_infobar.setText(text);
    }

    /**
     * GONE takes the strip out of the layout. A later show call makes it visible again.
     */
    public void hide() {
        setVisibility(View.GONE);
    }
}
