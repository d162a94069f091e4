/*
 * Builds and immediately shows an AlertDialog whose look depends on an integer type code. The
 * constructor inflates one shared layout and fills or hides its title, message, illustration,
 * avatar, checkbox and animated demo according to the type. It then wires the positive and
 * negative buttons to the caller's Runnables. Some types replace the caller's title, message or
 * button texts with fixed resources. The shown dialog is kept in instance, so callers close it
 * through dismiss() and can read the checkbox state afterwards, while the bounce animation started
 * for one type clears itself when it ends.
 */
package org.drasalix.myopia.java.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import org.drasalix.myopia.R;

public class StyledDialog {
    /**
     * Type codes for the constructor; each picks one branch of the switch below, and a code
     * matching no branch gives a dialog with no custom view, only its buttons.
     */
    public static final int TYPE_VANILLA = 0;
    public static final int TYPE_ADVICE = 1;
    public static final int TYPE_PRAISE = 2;
    public static final int TYPE_WARNING = 3;
    public static final int TYPE_OVERLAY_ENABLE = 4;
    public static final int TYPE_OVERLAY_DISABLE = 5;
    public static final int TYPE_CAMERA_ENABLE = 6;
    public static final int TYPE_SECURITY = 7;
    public static final int TYPE_CUSTOM = 8;
    public static final int TYPE_CUSTOM_WITH_CHECKBOX = 9;
    public static final int TYPE_DEVICE_ON_TABLE = 10;

    public AlertDialog instance;
    /**
     * Mirrors the checkbox and is updated by its click listener in the TYPE_CUSTOM_WITH_CHECKBOX
     * branch; the positive button for that type reads this field rather than the view.
     */
    public boolean checked = false;
    private CheckBox cb_checkbox;
    /**
     * Travel distance in pixels for startBouncing, computed from 5 dp and the screen density; at a
     * density of 3.0, for example, it is 15 px.
     */
    private final float tenDp;
    /**
     * The running bounce animation, or null when none runs; stopBouncing resets it to null.
     */
    ObjectAnimator anim = null;

    /**
     * Does all the work: build, style, wire and show. Either callback may be null,
     * negativeAnswerText decides whether a negative button exists, and avatarUrl is read only by
     * the two custom types.
     */
    public StyledDialog(final Activity context, int type, final Runnable onPositiveAnswer, final Runnable onNegativeAnswer, String title, CharSequence message, String positiveAnswerText, String negativeAnswerText, String avatarUrl) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        tenDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated with a null root because the dialog hosts it through setView; if no
            // inflater is returned, no type styling happens and only the buttons are set.
            View view = inflater.inflate(R.layout.layout_styled_dialog, null);

            ImageView iv_illustration = view.findViewById(R.id.iv_dialog_illustration);
            UserAvatar ua_avatar = view.findViewById(R.id.ua_dialog_illustration);
            LinearLayout ll_bg_illustration = view.findViewById(R.id.ll_bg_illustration);
            TextView tv_message = view.findViewById(R.id.tv_dialog_message);
            cb_checkbox = view.findViewById(R.id.cb_checkbox);
            TextView tv_title = view.findViewById(R.id.tv_dialog_title);
            LinearLayout ll_doze_battery_optimizations_demo = view.findViewById(R.id.ll_doze_battery_optimizations_demo);
            LinearLayout ll_explanation = view.findViewById(R.id.ll_doze_explanation_drasalix_item);

            // Hidden by default; only the overlay-enable branch on Android Q and newer shows it
            // again.
            ll_doze_battery_optimizations_demo.setVisibility(View.GONE);

            // Fixed header height used by the advice, praise and warning types and by
            // overlay-enable on Q and newer; the other types keep the layout's own height.
            LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)context.getResources().getDimension(R.dimen.headerHeightSmall)
            );

            switch(type) {
                // Plain dialog: title and message go to the builder's own views, and the inflated
                // layout is not attached.
                case TYPE_VANILLA:
                    builder.setTitle(title);
                    builder.setMessage(message);
                    break;

                case TYPE_ADVICE:
                    tv_title.setText(title);
                    ll_bg_illustration.setBackgroundColor(context.getResources().getColor(R.color.statusAdvice, null));
                    iv_illustration.setImageResource(R.mipmap.lunette_advice_circular);
                    tv_message.setText(message);

                    ll_bg_illustration.setLayoutParams(headerLayoutParams);
                    builder.setView(view);
                    break;

                case TYPE_PRAISE:
                    tv_title.setText(title);
                    ll_bg_illustration.setBackgroundColor(context.getResources().getColor(R.color.statusPraise, null));
                    iv_illustration.setImageResource(R.mipmap.lunette_praise_circular);
                    tv_message.setText(message);

                    ll_bg_illustration.setLayoutParams(headerLayoutParams);
                    builder.setView(view);
                    break;

                case TYPE_WARNING:
                    tv_title.setText(title);
                    ll_bg_illustration.setBackgroundColor(context.getResources().getColor(R.color.statusWarning, null));
                    iv_illustration.setImageResource(R.mipmap.lunette_warning_circular);
                    tv_message.setText(message);

                    ll_bg_illustration.setLayoutParams(headerLayoutParams);
                    builder.setView(view);
                    break;

                // Ignores the title, message and button text arguments and uses fixed resources
                // instead; the caller's callbacks still receive the answers.
                case TYPE_OVERLAY_ENABLE:
                    tv_title.setText(context.getResources().getString(R.string.permission_overlay_enable_title));
                    ll_bg_illustration.setBackgroundColor(context.getResources().getColor(R.color.statusAdvice, null));

                    tv_message.setText(context.getResources().getText(R.string.permission_overlay_enable_message));
                    // On Q and newer the header takes the fixed height and the battery
                    // optimisation demo is shown, with its explanation item moved up and down by
                    // startBouncing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        iv_illustration.setImageResource(R.mipmap.lunette_advice_circular);

                        ll_bg_illustration.setLayoutParams(headerLayoutParams);
                        ll_doze_battery_optimizations_demo.setVisibility(View.VISIBLE);
                        startBouncing(ll_explanation);
                    } else {
                        iv_illustration.setImageResource(R.mipmap.shield_secure);
                    }

                    builder.setView(view);
                    positiveAnswerText = context.getResources().getString(R.string.permission_button_show_permission);
                    negativeAnswerText = context.getResources().getString(R.string.permission_button_no_thanks);
                    break;

                // Every text comes from resources, and the negative button uses R.string.close.
                case TYPE_OVERLAY_DISABLE:
                    tv_title.setText(context.getResources().getString(R.string.permission_overlay_disable_title));
                    ll_bg_illustration.setBackgroundColor(context.getResources().getColor(R.color.statusAdvice, null));
                    iv_illustration.setImageResource(R.mipmap.shield_secure);

                    tv_message.setText(context.getResources().getText(R.string.permission_overlay_disable_message));

                    builder.setView(view);
                    positiveAnswerText = context.getResources().getString(R.string.permission_button_yes_disable);
                    negativeAnswerText = context.getResources().getString(R.string.close);
                    break;

                case TYPE_CAMERA_ENABLE:
                    tv_title.setText(context.getResources().getString(R.string.permission_camera_dialog_title));
                    ll_bg_illustration.setBackgroundColor(context.getResources().getColor(R.color.statusAdvice, null));
                    iv_illustration.setImageResource(R.mipmap.shield_secure);

                    tv_message.setText(context.getResources().getText(R.string.permission_camera_dialog_explanation));

                    builder.setView(view);
                    positiveAnswerText = context.getResources().getString(R.string.permission_button_show_permission);
                    negativeAnswerText = context.getResources().getString(R.string.permission_button_no_thanks);
                    break;

                // Uses the caller's title and message with the shield image; the header keeps the
                // layout's own height.
                case TYPE_SECURITY:
                    tv_title.setText(title);
                    ll_bg_illustration.setBackgroundColor(context.getResources().getColor(R.color.statusAdvice, null));
                    iv_illustration.setImageResource(R.mipmap.shield_secure);
                    tv_message.setText(message);

                    builder.setView(view);
                    break;

                case TYPE_CUSTOM:
                    tv_title.setText(title);
                    tv_title.setTextColor(context.getResources().getColor(R.color.black, null));
                    iv_illustration.setVisibility(View.GONE);

                    ua_avatar.setVisibility(View.VISIBLE);
                    ua_avatar.setImageFromString(context, avatarUrl);

                    ll_bg_illustration.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_gradient_top, null));
                    tv_message.setText(message);

                    builder.setView(view);
                    break;

                case TYPE_CUSTOM_WITH_CHECKBOX:
                    tv_title.setText(title);
                    tv_title.setTextColor(context.getResources().getColor(R.color.black, null));
                    iv_illustration.setVisibility(View.GONE);

                    ua_avatar.setVisibility(View.VISIBLE);
                    ua_avatar.setImageFromString(context, avatarUrl);
                    cb_checkbox.setVisibility(View.VISIBLE);
                    // Keeps checked in step with the box on each click.
                    cb_checkbox.setOnClickListener(v -> checked = cb_checkbox.isChecked());

                    ll_bg_illustration.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_gradient_top, null));
                    tv_message.setText(message);

                    builder.setView(view);
                    break;
                case TYPE_DEVICE_ON_TABLE:
                    tv_title.setText(title);
                    tv_title.setTextColor(context.getResources().getColor(R.color.black, null));

                    // Uses a bottom gradient and a fixed picture, with the caller's title in black
                    // and the caller's message.
                    ll_bg_illustration.setBackgroundResource(R.drawable.bg_gradient_bottom);
                    iv_illustration.setImageResource(R.mipmap.girl_table);
                    tv_message.setText(message);

                    builder.setView(view);
                    break;
            }
        }

        // With a null callback the button only dismisses. For TYPE_CUSTOM_WITH_CHECKBOX with a
        // callback, this listener is replaced after show() below, because a builder button closes
        // the dialog on any click.
        builder.setPositiveButton(positiveAnswerText, (dialog, which) -> {
            if (onPositiveAnswer != null) {
                if (type == TYPE_CUSTOM_WITH_CHECKBOX) {
                    if (checked) {
                        dialog.dismiss();
                        onPositiveAnswer.run();
                    } else {
                        Toast.makeText(context, R.string.must_accept_terms_and_conditions, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dialog.dismiss();
                    onPositiveAnswer.run();
                }
            }
            if (onPositiveAnswer == null) {
                dialog.dismiss();
            }
        });

        // An empty negative text, as passed by several shorter constructors, leaves the dialog
        // without a negative button; when the button exists, dismissal happens before the callback
        // runs.
        if (!negativeAnswerText.isEmpty()) {
            builder.setNegativeButton(negativeAnswerText, (dialog, which) -> {
                dialog.dismiss();
                if (onNegativeAnswer != null) {
                    onNegativeAnswer.run();
                }
            });
        }

        this.instance = builder.create();
        // Requested before show(), since window features must be set before the dialog installs
        // its content.
        this.instance.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do not close the dialog, but the back key still cancels it because
        // cancelable keeps its default, and then neither callback runs.
        this.instance.setCanceledOnTouchOutside(false);

        // dialog background
        this.instance.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.bg_eye_protection_control));

        // Every construction displays the dialog at once, and getButton below returns the buttons
        // only after this call.
        this.instance.show();

        // The checkbox dialog stays open until the box is ticked.
        if (type == TYPE_CUSTOM_WITH_CHECKBOX && onPositiveAnswer != null) {
            // A listener set on the Button itself bypasses the dialog's automatic dismiss, so
            // dismissal happens here only once the box is ticked.
            this.instance.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (checked) {
                    this.instance.dismiss();
                    onPositiveAnswer.run();
                } else {
                    Toast.makeText(context, R.string.must_accept_terms_and_conditions, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Message-only variant with no callbacks and no avatar; the empty negative text means no
     * negative button.
     */
    public StyledDialog(final Activity context, int type, String title, CharSequence message, String positiveAnswerText) {
        this(context, type, null, null, title, message, positiveAnswerText, "", "");
    }

    public StyledDialog(final Activity context, int type, String title, CharSequence message, String positiveAnswerText, String negativeAnswerText) {
        this(context, type, null, null, title, message, positiveAnswerText, negativeAnswerText, "");
    }

    /**
     * Passes empty strings for every text. The overlay and camera types fill their title and
     * message from resources and replace both button texts, so they still get a negative button.
     */
    public StyledDialog(final Activity context, int type, Runnable onPositiveAnswer) {
        this(context, type, onPositiveAnswer,null,  "", "", "", "", "");
    }

    public StyledDialog(final Activity context, int type, Runnable onPositiveAnswer, Runnable onNegativeAnswer) {
        this(context, type, onPositiveAnswer, onNegativeAnswer,  "", "", "", "", "");
    }

    /**
     * Positive callback only; with an empty negative text there is no negative button.
     */
    public StyledDialog(final Activity context, int type, final Runnable onPositiveAnswer, String title, CharSequence message, String positiveAnswerText) {
        this(context, type, onPositiveAnswer, null, title, message, positiveAnswerText, "", "");
    }

    public StyledDialog(final Activity context, int type, Runnable onPositiveAnswer, Runnable onNegativeAnswer, String title, CharSequence message, String positiveAnswerText, String negativeAnswerText) {
        this(context, type, onPositiveAnswer, onNegativeAnswer, title, message, positiveAnswerText, negativeAnswerText, "");
    }

    /**
     * Closes the dialog without running either callback.
     */
    public void dismiss() {
        if (instance != null) {
            instance.dismiss();
        }
    }

    /**
     * True only when the checkbox is visible and ticked; the constructor makes it visible only for
     * TYPE_CUSTOM_WITH_CHECKBOX.
     */
    public boolean getCheckboxCheckedState() {
        return ((this.cb_checkbox != null) && (this.cb_checkbox.getVisibility() == View.VISIBLE) && (this.cb_checkbox.isChecked()));
    }

    /**
     * Moves elem between tenDp pixels below its place and its place, 750 ms each way, reversing on
     * each repeat. With 100 repeats that is 101 passes, about 75.75 s in all.
     */
    public void startBouncing(View elem) {
        this.anim = ObjectAnimator.ofPropertyValuesHolder(elem,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, tenDp, 0f));
        this.anim.setDuration(750);
        this.anim.setRepeatCount(100);
        this.anim.setRepeatMode(ObjectAnimator.REVERSE);
        this.anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the repeats run out, the animator is cancelled and the field is reset, so
                // anim is null again.
                stopBouncing();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        this.anim.start();
    }

    /**
     * Cancelling leaves the view at its current offset; after the field is reset, later calls do
     * nothing until startBouncing runs again.
     */
    public void stopBouncing() {
        if (this.anim != null) {
            this.anim.cancel();
            this.anim = null;
        }
    }
}
