/*
 * Compound button widget that inflates R.layout.button into itself and drives three children: a
 * container whose background gives shape and color, a text view that carries the label and a left
 * icon, and a progress bar. setType maps an integer code, taken from an XML attribute or passed in
 * code, to a mix of icon, background, padding and colors, and records the code in currentType.
 * setEnabled reads that code to filter the icon for some types. showLoader and hideLoader swap the
 * label for the progress bar while turning enablement off and back on.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import org.drasalix.myopia.R;
import org.drasalix.myopia.java.utils.Utils;

public class Button extends LinearLayout {
    private final TextView tv_content;
    private final ProgressBar pb_progress;
    private final RelativeLayout rl_container;

    /**
     * Code of the last setType call; the constructor overwrites it, using 2 when the XML gives no
     * type.
     */
    private int currentType = 2;

    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context,
                                AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Button(Context context,
                                AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Attached to this view, so the findViewById calls below find the inflated children.
            inflater.inflate(R.layout.button, this, true);
        }

        pb_progress = (ProgressBar)findViewById(R.id.pb_button_progress);
        rl_container = (RelativeLayout)findViewById(R.id.rl_container);
        tv_content = (TextView)findViewById(R.id.tv_content);

        // Read with no default style, and recycled in finally even if setType or setText throws.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Button, 0, 0);
        try {
           // index 1: button type, index 0: text
           this.setType(ta.getInteger(1, 2));
           this.tv_content.setText(ta.getText(0));
        } finally {
            ta.recycle();
        }
    }

    /**
     * Converts density-independent pixels to rounded pixels for the current screen: 20 dp at
     * density 2.75 gives 55 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    // Applies icon, background and padding for the given button type
    public void setType(int type) {
        // Each case sets only some properties, and anything it leaves out keeps its value from the
        // layout or an earlier setType call. A runtime type change can therefore carry over
        // padding, color or background from the earlier type. Codes without a case, including the
        // default 2, only set the confirm icon.
        switch (type) {
            default:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_confirm, 0, 0, 0);

                break;
            case 1:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_confirm, 0, 0, 0);
                // setPadding takes left, top, right, bottom, so this leaves 20 dp on the right
                // only.
                this.tv_content.setPadding(0, 0, dpToPx(20), 0);
                this.rl_container.setBackgroundResource(R.drawable.bg_button_rounded_green);

                break;
            case 3:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_close, 0, 0, 0);
                this.tv_content.setPadding(0, 0, dpToPx(20), 0);
                this.rl_container.setBackgroundResource(R.drawable.bg_button_rounded_red);

                // Tints the icon white; only this case and 44 set an icon tint, and the other
                // cases leave it as it was.
                TextViewCompat.setCompoundDrawableTintList(this.tv_content, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.white, null)));

                break;
            case 17:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
                this.tv_content.setPadding(0, 0, dpToPx(20), 0);
                this.rl_container.setBackgroundResource(R.drawable.bg_button_rounded_gold);

                break;
            case 38:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lend_device, 0, 0, 0);
                this.rl_container.setBackgroundResource(R.drawable.bg_button_rounded_red);
                this.tv_content.setPadding(0, dpToPx(2), dpToPx(10), dpToPx(2));

                break;
            case 28:
                this.rl_container.setBackgroundResource(R.drawable.bg_button_transparent_rounded);
                this.tv_content.setTextColor(ResourcesCompat.getColor(getResources(), R.color.generalText, null));
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);

                break;
            case 41:
                this.rl_container.setBackgroundResource(R.drawable.bg_button_transparent_rounded);
                this.tv_content.setTextColor(ResourcesCompat.getColor(getResources(), R.color.generalText, null));
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qr_connect, 0, 0, 0);
                this.tv_content.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));
                break;

            case 31:
                this.rl_container.setBackgroundResource(R.drawable.bg_button_transparent_rounded);
                this.tv_content.setTextColor(ResourcesCompat.getColor(getResources(), R.color.generalText, null));
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_show_route, 0, 0, 0);
                break;
            case 32:
                this.rl_container.setBackgroundResource(R.drawable.bg_button_transparent_rounded);
                this.tv_content.setTextColor(ResourcesCompat.getColor(getResources(), R.color.generalText, null));
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
                this.tv_content.setPadding(0, 0, dpToPx(20), 0);

                break;
            case 29:
                this.rl_container.setBackgroundResource(R.drawable.bg_button_rounded_primary);
                this.tv_content.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_supervision, 0, 0, 0);
                // A null tint list removes any tint from the spinner, so it shows its drawable's
                // own colors; case 30 tints it dark gray instead.
                this.pb_progress.setIndeterminateTintList(null);

                break;
            case 30:
                this.rl_container.setBackgroundResource(R.drawable.bg_button_transparent_rounded);
                this.tv_content.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkGray, null));
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_stop_supervision, 0, 0, 0);
                this.pb_progress.setIndeterminateTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.darkGray, null)));

                break;
            case 12:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logo_google, 0, 0, 0);
                this.tv_content.setPadding(dpToPx(2), 0, dpToPx(2), 0);

                break;
            case 13:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logo_facebook, 0, 0, 0);
                this.tv_content.setPadding(dpToPx(2), 0, dpToPx(2), 0);

                break;
            case 35:
                this.rl_container.setBackgroundResource(R.drawable.bg_button_transparent_rounded);
                this.tv_content.setTextColor(ResourcesCompat.getColor(getResources(), R.color.generalText, null));
                // Zero resource IDs remove all four compound drawables, so this type shows text
                // only.
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.tv_content.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));

                break;
            case 34:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_share_app, 0, 0, 0);
                break;
            case 43:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_confirm, 0, 0, 0);
                this.rl_container.setBackgroundResource(R.drawable.bg_button_rounded_green);
                this.tv_content.setPadding(0, dpToPx(2), dpToPx(10), dpToPx(2));

                break;
            case 44:
                this.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_stopped_primary, 0, 0, 0);
                TextViewCompat.setCompoundDrawableTintList(this.tv_content, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.white, null)));
                this.rl_container.setBackgroundResource(R.drawable.bg_button_rounded_red);
                this.tv_content.setPadding(0, dpToPx(2), dpToPx(10), dpToPx(2));

                break;
        }

        // Stored after styling, even for codes without a case, so setEnabled can match against it
        // later.
        this.currentType = type;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The container's enabled state follows this view, so any state-dependent drawable on it
        // reflects the change too.
        this.rl_container.setEnabled(enabled);
        // Only types 12, 13 and 17 are filtered. Their left drawable and !enabled go to
        // Utils.toggleGrayscaleFilter, and the result is set back as the only compound drawable
        // using its current bounds, not its intrinsic ones.
        if(
            this.currentType == 12 ||
            this.currentType == 17 ||
            this.currentType == 13
        ) {
            tv_content.setCompoundDrawables(Utils.toggleGrayscaleFilter(tv_content.getCompoundDrawables()[0], !enabled),null,null,null);
        }
    }
    public void showLoader() {
        // Disabling first stops taps while loading, and INVISIBLE keeps the label's space, so the
        // button keeps its size when the spinner appears.
        this.setEnabled(false);
        tv_content.setVisibility(INVISIBLE);
        pb_progress.setVisibility(VISIBLE);
    }

    public void hideLoader() {
        // Enables the button whatever its state was before showLoader, and the spinner becomes
        // GONE rather than INVISIBLE.
        this.setEnabled(true);
        tv_content.setVisibility(VISIBLE);
        pb_progress.setVisibility(GONE);
    }

    public String getText() {
        return tv_content.getText().toString();
    }

    public void setText(String text) {
        tv_content.setText(text);
    }

    /**
     * Affects the label only; a later setType call for a case that sets a text color overwrites
     * it.
     */
    public void setTextColor(int color) {
        tv_content.setTextColor(color);
    }
}
