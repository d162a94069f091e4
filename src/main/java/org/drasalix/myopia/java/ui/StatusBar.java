/*
 * Status banner built from an inflated layout with a single text view. showMessage makes the bar
 * and the text visible, sets the text and the icon type, and records whether a tap may dismiss it.
 * A permitted tap notifies the optional delegate and hides only the text view; hide() hides the
 * whole bar.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.drasalix.myopia.R;

public class StatusBar extends LinearLayout {

    private final TextView tv_status;
    private boolean canBeDismissed = true;

    private UserInteractionInterface userInteractionDelegate = null;

    public StatusBar(final Context context) {
        this(context, null);
    }

    public StatusBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            inflater.inflate(R.layout.layout_statusbar, this, true);

        tv_status = (TextView) findViewById(R.id.tv_status);

        // The delegate is called before the text is hidden. When dismissal is not allowed, the tap
        // does nothing.
        tv_status.setOnClickListener(view -> {
            if (canBeDismissed) {
                if (userInteractionDelegate != null)
                    userInteractionDelegate.onStatusBarDismissed();

                view.setVisibility(GONE);
            }
        });

        // Starts in type 24, with the reject icon.
        setType(24);
    }

    public void showMessage(String status) {
        showMessage(status, 24, true);
    }

    public void showMessage(String status, int statusBarType, boolean canBeDismissed) {
        setVisibility(View.VISIBLE);
        tv_status.setVisibility(View.VISIBLE);
        tv_status.setText(status);
        setType(statusBarType);
        // The flag is stored after display and is read on the next tap of the text.
        this.canBeDismissed = canBeDismissed;
    }

    /**
     * 24 sets activated and selected with the reject icon. 1 sets only activated with the accept
     * icon, so a selected state left over from 24 persists. Other values leave the view unchanged.
     */
    public void setType(int type) {
        switch (type) {
            case 24:
                tv_status.setActivated(true);
                tv_status.setSelected(true);
                tv_status.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_reject, 0, 0, 0);
                break;
            case 1:
                tv_status.setActivated(true);
                tv_status.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.svg_accept, 0, 0, 0);
                break;
        }
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    public void setUserInterfaceDelegate(UserInteractionInterface userInterfaceDelegate) {
        this.userInteractionDelegate = userInterfaceDelegate;
    }

    /**
     * Callback fired when a tap dismisses the status text.
     */
    public interface UserInteractionInterface {
        void onStatusBarDismissed();
    }
}
