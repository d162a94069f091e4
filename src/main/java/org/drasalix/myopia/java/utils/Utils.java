/*
 * Static helpers shared across the app: logging under one tag, saving and restoring window
 * brightness through SharedPref, element-wise array sums, calendar-day differences, grayscale
 * drawable tinting, localized hour and minute text, and straight-line interpolation.
 */
package org.drasalix.myopia.java.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.WindowManager;

import java.util.Calendar;

import org.drasalix.myopia.R;

public class Utils {
    public static final String TAG = "DrasaLix";
    public static final boolean ENABLE_LOG = true;
    public static final String KEY_LAST_SCREEN_BRIGHTNESS = "last_screen_brightness";

    public static void Log(String message) {
        if (ENABLE_LOG) {
            Log.e(TAG, message);
        }

    }

    public static void boostScreenBrightness(Activity activity) {
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        // Anything below full brightness, including the platform's -1 meaning no override, is
        // saved before forcing 1.0, so restoreScreenBrightness can put it back.
        if (layout.screenBrightness < 1.0f) {
            SharedPref.write(KEY_LAST_SCREEN_BRIGHTNESS, layout.screenBrightness);
            layout.screenBrightness = 1.0f;
            activity.getWindow().setAttributes(layout);
        }
    }

    public static void restoreScreenBrightness(Activity activity) {
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        // Only a window still at full brightness is reset; the saved value, or 0.5 if none was
        // stored, replaces it.
        if (layout.screenBrightness == 1.0f) {
            layout.screenBrightness = (float) SharedPref.read(Utils.KEY_LAST_SCREEN_BRIGHTNESS, 0.5);
            activity.getWindow().setAttributes(layout);
        }
    }

    public static int[] sumSameSizeArrays(int[] a, int[] b) {
        int[] c = new int[a.length];
        // On mismatched lengths this throws AssertionError instead of returning a partial sum.
        if (a.length != b.length) {
            throw new AssertionError("Arrays must be the same size");
        }
        for (int i=0;i<a.length;i++) {
            c[i] = a[i] + b[i];
        }
        return c;
    }

    // Return number of days between calendar days (taken as checked from 00:00 to 00:00, meanwhile i don't care for minutes)
    public static int numDaysBetween(Calendar c, long timeLessOrEqualThanOther, long other) {
        if (other <= timeLessOrEqualThanOther) {
            return 0;
        }

        int otherYear, otherDay, y;
        // The passed Calendar is reused and left moved, so its time zone decides where each day
        // starts. Example: from day 364 of a 365-day year to day 2 of the next, numDays starts at
        // 2 - 364 = -362, then the loop adds 365, giving 3.
        c.setTimeInMillis(other);

        otherYear = c.get(Calendar.YEAR);
        otherDay = 0;
        otherDay = otherDay + c.get(Calendar.DAY_OF_YEAR);

        c.setTimeInMillis(timeLessOrEqualThanOther);

        y = c.get(Calendar.YEAR);
        int numDays = 0;
        numDays = numDays - c.get(Calendar.DAY_OF_YEAR);
        numDays = numDays + otherDay;
        while (y < otherYear) {
            // Each pass adds the full length of the earlier time's current year, so leap years
            // count 366.
            numDays = numDays + c.getActualMaximum(Calendar.DAY_OF_YEAR);
            c.add(Calendar.YEAR, 1);
            y = c.get(Calendar.YEAR);
        }
        return numDays;
    }

    public static Drawable toggleGrayscaleFilter(Drawable d, boolean grayscale) {
        if (grayscale) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            d.setColorFilter(new ColorMatrixColorFilter(cm));
        } else {
            // remove filter
            d.setColorFilter(null);
        }
        return d;
    }

    // timeFrame: 0 = plain time, 1 = "today" text, 2 = "remaining" text
    public static String formatTextHoursAndMinutes(Context context, float minutes, int timeFrame) {
        // Example: 135.7 minutes gives hours 2 and mins 15, since the remainder is truncated;
        // under 60 minutes the minutes-only formats are used.
        int hours = (int) Math.floor(minutes/60.0f);
        int mins = (int) ((minutes%60.0f));
        if (hours > 0) {
            if (timeFrame == 0) {
                return context.getString(R.string.time_format_HH_MM, hours, mins);
            }
            if (timeFrame == 1) {
                return context.getString(R.string.today_hh_mm, context.getString(R.string.time_format_HH_MM, hours, mins));
            }
            if (timeFrame == 2) {
                return context.getString(R.string.remaining_hh_mm, context.getString(R.string.time_format_HH_MM, hours, mins));
            }
        } else {
            if (timeFrame == 0) {
                return context.getString(R.string.time_format_MM,mins);
            }
            if (timeFrame == 1) {
                return context.getString(R.string.today_hh_mm, context.getString(R.string.time_format_MM,mins));
            }
            if (timeFrame == 2) {
                return context.getString(R.string.remaining_hh_mm, context.getString(R.string.time_format_MM,mins));
            }
        }
        // Reached for any timeFrame other than 0, 1 or 2.
        return "";
    }

    public static float linearFit(float x, float x1, float x2, float y1, float y2) {
        float m, q;
        // Slope and intercept of the line through (x1, y1) and (x2, y2); e.g. x1=0, x2=10, y1=0,
        // y2=100 gives 50 at x=5, and equal x1 and x2 make the slope infinite or NaN.
        m = (y2-y1)/(x2-x1);
        q = y1 - m*x1;
        return m*x+q;
    }
}
