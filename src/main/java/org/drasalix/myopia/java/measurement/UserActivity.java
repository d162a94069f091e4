package org.drasalix.myopia.java.measurement;

/**
 * One event: a holds the type code first and the value as a string second. t is seconds relative
 * to the stream start.
 */
public class UserActivity {

    static final String ACTIVITY_TYPE_BLINKS_PER_MINUTE = "b";
    static final String ACTIVITY_TYPE_ROTATION = "r";
    static final String ACTIVITY_TYPE_STEPS = "s";
    static final String ACTIVITY_TYPE_SCREEN_ONOFF = "d";
    private static final String ACTIVITY_TYPE_APP = "p";

    // field names are the JSON keys of the stored data: type and value, relative time
    private String[] a;
    private int t;

    /**
     * Tagged with the app type code, and the value is the package name.
     */
    UserActivity(String packageName, int relativeTime) {
        this.a = new String[] { ACTIVITY_TYPE_APP, packageName };
        this.t = relativeTime;
    }

    UserActivity(int value, int relativeTime, String activityType) {
        this.a = new String[] { activityType, Integer.toString(value) };
        this.t = relativeTime;
    }
}
