package org.drasalix.myopia.java.measurement;

public class Measurement {

    public static final int MEASUREMENT_TYPE_DISTANCE = 0;
    public static final int MEASUREMENT_TYPE_LIGHT = 1;
    public static final int MEASUREMENT_TYPE_TIME = 2;
    public static final int MEASUREMENT_TYPE_BLINKS = 4;
    public static final float DATA_SAMPLE_INTERVAL = 1.0F;

    public static final int MIN_VALUE_DISTANCE = 60;
    public static final int DEFAULT_VALUE_DISTANCE = 333;
    public static final int DEFAULT_VALUE_LIGHT = 100;

    // distance in mm, light in lux
    // time in seconds, relative to the start of the stream
    // field names are the JSON keys of the stored data

    private final int d; // distance in mm as integer
    private final int l; // light in 0.01 of lux
    private final int t;

    /**
     * Distance is truncated to whole millimetres. Light keeps two decimals, so 12.345 lux is
     * stored as 1234 and read back as 12.34.
     */
    public Measurement(float distance, float light, int time) {
        this.d = (int) distance;
        this.l = (int) (light * 100);
        this.t = time;
    }

    public float getDistance() {
        return d;
    }

    public float getLight() {
        return l / 100F;
    }

    public int getTime() {
        return t;
    }
}
