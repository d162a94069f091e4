package org.drasalix.myopia.java.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.drasalix.myopia.kotlin.domain.repository.UserRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's locale and country, and the date formats that the app and its server use. The
 * server's dates are in GMT+UserRepository.SERVER_TIMEZONE_GMT.
 */
public class Localization {

    public static final SimpleDateFormat DATE_API = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    public static final SimpleDateFormat DATE_SHORT_DASHES = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DATE_SHORT_MIN = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);

    private static Locale locale = Locale.getDefault();

    /** Country code to the country's centre, for the countries the app serves; others give Spain's. */
    private static final String[][] COUNTRY_CENTRES = {
            {"ES", "40.4168", "-3.7038"}, {"PT", "38.7223", "-9.1393"}, {"FR", "48.8566", "2.3522"},
            {"IT", "41.9028", "12.4964"}, {"DE", "52.5200", "13.4050"}, {"GB", "51.5074", "-0.1278"},
            {"US", "38.9072", "-77.0369"}, {"MX", "19.4326", "-99.1332"}};

    public static void init(Context context) {
        locale = context.getResources().getConfiguration().getLocales().get(0);
    }

    /** The current locale. */
    public static Locale gcl() {
        return locale;
    }

    /** The centre of the locale's country, known without any location permission. */
    public static LatLng getLatLng() {
        String[] found = COUNTRY_CENTRES[0];
        for (String[] centre : COUNTRY_CENTRES) {
            if (centre[0].equalsIgnoreCase(locale.getCountry())) found = centre;
        }
        return new LatLng(Double.parseDouble(found[1]), Double.parseDouble(found[2]));
    }

    private static String format(String pattern, long millis, boolean serverZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        if (serverZone) format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", UserRepository.SERVER_TIMEZONE_GMT)));
        return format.format(new Date(millis));
    }

    /** The day, as archive and stream keys use it. */
    public static String getDate(long millis) {
        return format("yyyy-MM-dd", millis, false);
    }

    /** The day and minute, as stream keys use it. */
    public static String getDateMin(long millis) {
        return format("yyyy-MM-dd HH:mm", millis, false);
    }

    public static String getDateHour(long millis) {
        return format("HH", millis, false);
    }

    public static String getDateServerZone(long millis) {
        return format("EEEE d MMMM yyyy", millis, true);
    }

    public static String getDateHoursMinutesServerZone(long millis) {
        return format("HH:mm", millis, true);
    }

    public static String getDateDayMonthYearServerZone(long millis) {
        return format("dd/MM/yyyy", millis, true);
    }

    public static String getDateMonthShortServerZone(long millis) {
        return format("MMM", millis, true);
    }

    public static String getDateDayServerZone(long millis) {
        return format("dd", millis, true);
    }

    /** Whole seconds from the given time in milliseconds until now. */
    public static int secondsSince(long millis) {
        return (int) ((System.currentTimeMillis() - millis) / 1000);
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String secondsToFormattedTime(int seconds) {
        int hours = seconds / 3600, minutes = seconds % 3600 / 60, rest = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.US, "%d:%02d", minutes, rest);
    }
}
