/*
 * Fills an inflated panel with a profile's recommended screen time, viewing distance and light
 * level, and can turn one phrase of the explanation text into a link. The constructor inflates the
 * layout into this view, finds its text views and caches the format strings and colors. After
 * that, callers use only setRecommendations, which may be called repeatedly. It hides or shows the
 * panel, fills the three values and, depending on its flags, sets the title and explanation. The
 * only state kept between calls is the time view's original text colors.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.drasalix.myopia.R;
import org.drasalix.myopia.kotlin.domain.models.Center;
import org.drasalix.myopia.kotlin.domain.models.Profile;

public class HealthyRecommendationsView extends LinearLayout {
    TextView tv_configuration_time;
    TextView tv_configuration_distance;
    TextView tv_configuration_light;

    TextView tv_configuration_title;
    TextView tv_time_limit_explanation;

    LinearLayout ll_healthy_recommendations;

    String time_format_HH_MM;
    String format_distance_cm;
    String format_light_lux;
    String personalized_by_your_ecp;
    String recommended_from_age;
    String configure_age;
    String time_limit_explanation;

    int warningColor;
    int primaryColor;

    /**
     * Captured on the first call that shows recommendations, before any warning color is applied.
     * Later calls can then put the original colors back after a warning.
     */
    private ColorStateList defaultTimeColors;


    public HealthyRecommendationsView(Context context) {
        this(context, null);
    }

    public HealthyRecommendationsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The remaining constructors delegate here, so every instance is built from the same layout
     * and cached resources.
     */
    public HealthyRecommendationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.layout_healthy_recommendations, this, true);
        }
        ll_healthy_recommendations = findViewById(R.id.ll_healthy_recommendations);
        tv_configuration_title = findViewById(R.id.tv_configuration_title);
        tv_time_limit_explanation = findViewById(R.id.tv_time_limit_explanation);
        tv_configuration_distance = findViewById(R.id.tv_configuration_distance);
        tv_configuration_time = findViewById(R.id.tv_configuration_time);
        tv_configuration_light = findViewById(R.id.tv_configuration_light);
        time_format_HH_MM = context.getString(R.string.time_format_HH_MM);
        format_distance_cm = context.getString(R.string.format_distance_cm);
        format_light_lux = context.getString(R.string.format_light_lux);
        personalized_by_your_ecp = context.getString(R.string.personalized_by_your_ecp);
        recommended_from_age = context.getString(R.string.recommended_from_age);
        configure_age = context.getString(R.string.configure_age);
        time_limit_explanation = context.getString(R.string.time_limit_explanation);
        warningColor = context.getColor(R.color.errorText);
        primaryColor = context.getColor(R.color.primary);
    }

    /**
     * Shows the recommended time limit, distance and light of the given profile,
     * or hides the recommendations when there is no profile.
     * @param profile Profile to take the recommendations from.
     * @param centerFilter Center of the profile; null is treated as an empty center.
     * @param listener Called when the "configure age" link is clicked.
     * @param showExplanation True to show the explanation and set the title.
     * @param clickable True to set the time limit explanation text.
     */
    public void setRecommendations(Profile profile, Center centerFilter, View.OnClickListener listener, boolean showExplanation, boolean clickable) {
        // Replacing null with an empty center lets the title logic below call isEmpty without a
        // null check.
        Center center = centerFilter == null ? Center.Companion.empty() : centerFilter;
        if (profile == null || profile.isEmpty()) {
            // The other branch shows the recommendations again.
            ll_healthy_recommendations.setVisibility(View.GONE);
        } else {
            ll_healthy_recommendations.setVisibility(View.VISIBLE);
            int age = profile.getAgeFromDateOfBirth();
            int timeLimit = profile.getRecommendedTimeLimit();
            int distance = profile.getRecommendedDistance();
            int light = profile.getRecommendedLight();
            // Any recommended distance of 33 or more is replaced by the profile's intervention
            // minimum distance before it is formatted.
            if (distance >= 33) {
                distance = profile.getInterventionMinDistance();
            }
            // Minutes are split into hours and minutes. For example, 135 becomes 2 and 15.
            tv_configuration_time.setText(String.format(time_format_HH_MM, (int)Math.floor((float)timeLimit/60), (timeLimit % 60)));
            // Divided by 10 and truncated toward zero, so 355 is shown as 35.
            tv_configuration_distance.setText(String.format(format_distance_cm, (int)(distance/10f)));
            tv_configuration_light.setText(String.format(format_light_lux, light));
            // Only the first call gets here with a null field, so the saved colors are the ones
            // from the inflated layout.
            if (defaultTimeColors == null) {
                defaultTimeColors = tv_configuration_time.getTextColors();
            }
            // Below age 3 the time limit is shown in the warning color.
            if (age < 3) {
                // The warning color is set here and the original colors are restored otherwise.
                tv_configuration_time.setTextColor(warningColor);
            } else {
                tv_configuration_time.setTextColor(defaultTimeColors);
            }
            if (showExplanation) {
                tv_time_limit_explanation.setVisibility(View.VISIBLE);
                // The personalized title is shown only when the center is not empty and there is
                // more than one configuration. With zero or exactly one configuration, the
                // age-based title is used.
                if (profile.getConfigurations().isEmpty() || center.isEmpty()) {
                    // Empty(Default) configurations mean that recommendations come directly from age
                    tv_configuration_title.setText(recommended_from_age);
                } else {
                    if (profile.getConfigurations().size() > 1) {
                        tv_configuration_title.setText(personalized_by_your_ecp);
                    } else {
                        tv_configuration_title.setText(recommended_from_age);
                    }
                }
            } else {
                // INVISIBLE rather than GONE, so the explanation keeps its space in the layout.
                tv_time_limit_explanation.setVisibility(View.INVISIBLE);
            }
            // When clickable is false, the explanation text from an earlier call is left
            // unchanged.
            if (clickable) {
                if (listener != null) {
                    String target = configure_age;
                    String text = String.format(time_limit_explanation, age, target);
                    // Finds only the first occurrence of the phrase. If the formatted text does
                    // not contain it, start is -1 and the block below leaves the explanation
                    // unchanged.
                    int start = text.indexOf(configure_age);
                    SpannableString spanText = new SpannableString(text);
                    // Forwards the click to the caller's listener. It also draws the linked phrase
                    // underlined in the primary color instead of the default link style.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            listener.onClick(view);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(primaryColor);
                            ds.setUnderlineText(true);
                        }
                    };
                    if (start >= 0) {
                        // The span covers exactly the inserted phrase, and exclusive bounds keep
                        // it from growing if text is typed at either end.
                        spanText.setSpan(clickableSpan, start, start + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_time_limit_explanation.setText(spanText);
                        // A TextView delivers clicks to a ClickableSpan only when it has a
                        // LinkMovementMethod, so the link would not respond without this.
                        tv_time_limit_explanation.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    // Without a listener the same sentence is shown as plain, non-clickable text.
                    tv_time_limit_explanation.setText(String.format(time_limit_explanation, age, configure_age));
                }
            }
        }
    }
}
