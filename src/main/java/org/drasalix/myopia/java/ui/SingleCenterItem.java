/*
 * Compound row that shows one center with an action button. The constructor inflates a regular or
 * a large layout from the first styled attribute, looks up the child views, and applies the action
 * type from the second attribute. setCenter fills in the name, address and logo from a Center, or
 * shows a "no centers connected" placeholder with a doctor image, then wires click listeners onto
 * the card, logo and button. setType uses the looked-up views, so it runs only after inflation.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.drasalix.myopia.R;
import org.drasalix.myopia.kotlin.core.App;
import org.drasalix.myopia.kotlin.domain.models.Center;

public class SingleCenterItem extends LinearLayout {

    ButtonCircular bt_action;
    TextView tv_center_name, tv_center_address, tv_action_label;
    UserAvatar ua_center_logo;
    ImageView iv_doctor;
    CardView cv_center;

    public SingleCenterItem(final Context context) {
        this(context, null);
    }

    public SingleCenterItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleCenterItem(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Defaults apply when attrs is null or reading fails: regular layout, action type 33.
        int componentType = 0;
        int actionType = 33;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleCenterItem, 0, 0);
        try {
            componentType = a.getInteger(0, 0);
            actionType = a.getInteger(1, 33);
        } catch (Exception ex) {
            Log.e("ButtonCircular.java", "UnsupportedOperationException: Can't convert value at index 0 to integer");
        } finally {
            a.recycle();
        }

        // componentType 2 picks the large layout; any other value picks the regular one. Attaching
        // to this view lets the findViewById calls below find the children.
        if (inflater != null)
            if (componentType == 2)
                inflater.inflate(R.layout.layout_single_center_item_large, this, true);
            else
                inflater.inflate(R.layout.layout_single_center_item, this, true);

        bt_action = (ButtonCircular) findViewById(R.id.bt_center_action);
        tv_action_label = (TextView) findViewById(R.id.tv_center_action_label);
        tv_center_address = (TextView) findViewById(R.id.tv_center_address);
        tv_center_name = (TextView) findViewById(R.id.tv_center_name);
        ua_center_logo = (UserAvatar) findViewById(R.id.ua_center_logo);
        iv_doctor = (ImageView) findViewById(R.id.iv_doctor);
        cv_center = (CardView) findViewById(R.id.cv_center);

        setType(actionType);
    }

    /**
     * Each known code sets the button type and the label text. 35 hides both, and a later call
     * with another code sets them up again without making them visible. Unknown codes change
     * nothing.
     */
    public void setType(int actionType) {
        switch (actionType) {
            case 7:
                bt_action.setType(7);
                tv_action_label.setText(R.string.appointment);
                break;
            case 14:
                bt_action.setType(14);
                tv_action_label.setText(R.string.see_details);
                break;

            case 33:
                bt_action.setType(33);
                tv_action_label.setText(R.string.search_centers);
                break;
            case 35:
                bt_action.setVisibility(GONE);
                tv_action_label.setVisibility(GONE);
                break;
        }
    }

    /**
     * A null center shows the placeholder, and the one listener serves the card, the logo and the
     * button.
     */
    public void setCenter(View.OnClickListener listener) {
        setCenter(null, null, listener);
    }

    public void setCenter(final Center center, View.OnClickListener listener) {
        // Passes the same listener for the card/logo and for the action button.
        setCenter(center, listener, listener);
    }

    public void setCenter(final Center center, View.OnClickListener listener, View.OnClickListener actionListener) {

        // A center that reports isEmpty is treated the same as null.
        if (center != null && !center.isEmpty()) {
            tv_center_name.setText(center.getNiceName());
            tv_center_name.setVisibility(View.VISIBLE);
            tv_center_address.setText(center.getAddressWithCity());
            iv_doctor.setVisibility(View.GONE);
            ua_center_logo.setVisibility(View.VISIBLE);
            // The logo is loaded from the center together with App.lastKnownLocation.
            ua_center_logo.setCenterLogo(getContext(), center, App.lastKnownLocation);
        } else {
            // The placeholder forces action type 33. It does not change tv_center_name visibility.
            setType(33);
            tv_center_name.setText(getContext().getString(R.string.no_centers_connected_heading));
            tv_center_address.setText(getContext().getString(R.string.no_centers_connected_explanation));
            iv_doctor.setVisibility(View.VISIBLE);
            ua_center_logo.setVisibility(View.GONE);
        }

        // A null listener leaves the existing card and logo listeners in place.
        if (listener != null) {
            ua_center_logo.setOnClickListener(listener);
            cv_center.setOnClickListener(listener);
        }

        // The action button prefers actionListener and falls back to listener.
        if (actionListener != null) {
            bt_action.setOnClickListener(actionListener);
        } else if (listener != null) {
            bt_action.setOnClickListener(listener);
        }
    }

    public void setActionText(String label) {
        tv_action_label.setText(label);
    }
}
