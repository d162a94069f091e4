/*
 * Collects one recording session: distance and light samples, each stamped with whole seconds
 * since the session's start timestamp, plus user activity events stamped the same way. From the
 * samples it derives bucket counts over fixed ranges, means, sample standard deviations, and two
 * weighted scores. computeHistogramsAndMeanValues caches these figures in fields, and save and
 * getSimpleJSON call it first so the Gson output matches the current samples. The plain Gson
 * instances used here write every non-static, non-transient field, not only those marked @Expose,
 * and SharedPref holds the resulting JSON under a caller-given key or a fixed lending key.
 */
package org.drasalix.myopia.java.measurement;

import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.DoubleStream;

import org.drasalix.myopia.java.utils.Localization;
import org.drasalix.myopia.java.utils.SharedPref;
import org.drasalix.myopia.java.utils.Utils;

public class MeasurementStream implements Comparable<MeasurementStream> {

    /**
     * Bucket bounds in mm: buckets are (0,250], (250,333] and (333,500], and the last slot
     * collects the rest; each diopter weight below belongs to the bucket at the same index.
     */
    public static final float[] DISTANCE_RANGES = {0, 250, 333, 500};
    public static final float[] DISTANCE_RANGES_DIOPTERS = {4, 3, 2, 1};
    /**
     * Lux bounds bucketed the same way; getLuxHours also uses each lower bound as that bucket's
     * weight.
     */
    public static final float[] LIGHT_RANGES = {0, 5, 100, 500};

    /**
     * Seconds per sample, used to turn sample counts into time in getTotalTime and
     * getPieChartData.
     */
    @Expose private final Float dataSampleInterval = Measurement.DATA_SAMPLE_INTERVAL;

    private List<Measurement> stream = new ArrayList<>();
    private List<UserActivity> userActivity = new ArrayList<>();

    /**
     * Session start in epoch ms; every relative time in the samples and activities is measured
     * from here.
     */
    private Long timestamp = System.currentTimeMillis();

    /**
     * Cached results that only change when computeHistogramsAndMeanValues runs, so they can lag
     * behind samples added later.
     */
    @Expose private int[] distanceHistogram;
    private int[] lightHistogram;

    private float meanDistance, stdDistance, meanLight, stdLight;

    /**
     * Constructor starts both flags false; setSent is the only code here that changes sended.
     */
    private Boolean archived, sended;

    public MeasurementStream() {
        this.archived = false;
        this.sended = false;
        this.computeHistogramsAndMeanValues();
    }

    /**
     * Recomputes every cached statistic from the current samples; on an empty stream the
     * histograms are all zero and the means and deviations are 0.
     */
    public void computeHistogramsAndMeanValues() {
        this.distanceHistogram = getRangeCounts(DISTANCE_RANGES, Measurement.MEASUREMENT_TYPE_DISTANCE);
        this.meanDistance = getRealtimeMean(Measurement.MEASUREMENT_TYPE_DISTANCE);
        this.stdDistance = getRealtimeStd(Measurement.MEASUREMENT_TYPE_DISTANCE);
        this.lightHistogram = getRangeCounts(LIGHT_RANGES, Measurement.MEASUREMENT_TYPE_LIGHT);
        this.meanLight = getRealtimeMean(Measurement.MEASUREMENT_TYPE_LIGHT);
        this.stdLight = getRealtimeStd(Measurement.MEASUREMENT_TYPE_LIGHT);
    }

    public int size() {
        return this.stream.size();
    }

    /**
     * The relative time is taken when add is called, not when the reading was made.
     */
    public void add(float distance, float light) {
        this.stream.add(new Measurement(distance, light, getRelativeNow()));
    }

    public void addDisplayRotation(int currentDegrees) {
        this.userActivity.add(new UserActivity(currentDegrees, getRelativeNow(), UserActivity.ACTIVITY_TYPE_ROTATION));
    }

    public void addStepCount(int stepCount) {
        this.userActivity.add(new UserActivity(stepCount, getRelativeNow(), UserActivity.ACTIVITY_TYPE_STEPS));
    }

    public void addScreenOnOff(int screenOnOff) {
        this.userActivity.add(new UserActivity(screenOnOff, getRelativeNow(), UserActivity.ACTIVITY_TYPE_SCREEN_ONOFF));
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStream(List<Measurement> stream) {
        this.stream = stream;
    }

    public void setMeanDistance(float meanDistance) {
        this.meanDistance = meanDistance;
    }

    public void setStdDistance(float stdDistance) {
        this.stdDistance = stdDistance;
    }

    public void setMeanLight(float meanLight) {
        this.meanLight = meanLight;
    }

    public void setStdLight(float stdLight) {
        this.stdLight = stdLight;
    }

    public void setUserActivity(List<UserActivity> userActivity) {
        this.userActivity = userActivity;
    }

    public void setDistanceHistogram(int[] distanceHistogram) {
        this.distanceHistogram = distanceHistogram;
    }

    public void setLightHistogram(int[] lightHistogram) {
        this.lightHistogram = lightHistogram;
    }

    public void setSent() {
        this.sended = true;
    }

    public Boolean isSent() { return this.sended; }

    private Measurement getById(int id) {
        return this.stream.get(id);
    }

    List<Measurement> getStream() {
        return this.stream;
    }

    List<UserActivity> getUserActivity() {
        return this.userActivity;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public Calendar getTimestampAsCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.timestamp);
        return cal;
    }

    /**
     * Whole seconds since timestamp, truncated by integer division: 2500 ms after the start gives
     * 2.
     */
    int getRelativeNow() {
        return (int) ((System.currentTimeMillis() - this.getTimestamp()) / 1000);
    }

    /**
     * Counts samples rather than reading their times, so gaps in recording do not lengthen the
     * total.
     */
    public float getTotalTime() {
        return this.stream.size() * this.dataSampleInterval;
    }

    String getDate() {
        return Localization.getDate(this.timestamp);
    }


    /**
     * Returns one count per bound: slot i-1 counts values in (ranges[i-1], ranges[i]], and the
     * last slot is whatever remains. Distances 100, 300, 600 give [1, 1, 0, 1].
     */
    private int[] getRangeCounts(float[] ranges, int valueType) {

        int[] counts = new int[ranges.length];
        int totalBefore = 0;

        double[] data  = new double[this.size()];

        if (valueType == Measurement.MEASUREMENT_TYPE_DISTANCE) {
            for (int i=0; i < this.size(); ++i)
                data[i] = this.getById(i).getDistance();
        } else {
            for (int i=0; i < this.size(); ++i)
                data[i] = this.getById(i).getLight();
        }

        for (int i=1; i < ranges.length; ++i) {
            final double min = ranges[i-1], max = ranges[i];
            counts[i-1] = (int) Arrays.stream(data).filter(number -> min < number && number <= max).count();
            totalBefore += counts[i-1];
        }

        // Takes the remainder instead of filtering, so every sample lands in some slot and the
        // counts add up to size().
        counts[ranges.length - 1] = this.size() - totalBefore;

        return counts;
    }

    public List<PieEntry> getPieChartData(int valueType) {
        List<PieEntry> data = new ArrayList<>();

        if (valueType == Measurement.MEASUREMENT_TYPE_DISTANCE) {

            int[] counts = this.getRangeCounts(DISTANCE_RANGES, valueType);

            for (int i=0; i < counts.length; ++i) {
                String label;
                // Distance bounds are mm, so dividing by 10 labels in cm: "0 - 25", "25 - 33", "33
                // - 50", then "50+".
                if (i < counts.length - 1)
                    label = String.format(Localization.gcl(), "%1.0f - %1.0f", DISTANCE_RANGES[i]/10, DISTANCE_RANGES[i+1]/10);
                else
                    label = String.format(Localization.gcl(), "%1.0f+", DISTANCE_RANGES[i]/10);
                // Value is time in minutes: 90 samples at an interval of 1.0 give 90*1.0/60 = 1.5.
                data.add(new PieEntry(counts[i]*this.dataSampleInterval/60, label));
            }

        } else {

            int[] counts = this.getRangeCounts(LIGHT_RANGES, valueType);

            for (int i=0; i < counts.length; ++i) {
                String label;
                if (i < counts.length - 1)
                    label = String.format(Localization.gcl(), "%1.0f - %1.0f", LIGHT_RANGES[i], LIGHT_RANGES[i+1]);
                else
                    label = String.format(Localization.gcl(), "%1.0f+", LIGHT_RANGES[i]);
                data.add(new PieEntry(counts[i]*this.dataSampleInterval/60, label));
            }
        }

        return data;
    }

    public float getMeanDistance() {
        return this.meanDistance;
    }

    float getStdDistance() {
        return this.stdDistance;
    }

    public float getMeanLight() {
        return this.meanLight;
    }

    float getStdLight() {
        return this.stdLight;
    }

    float getRealtimeMean(int valueType) {

        double[] data = new double[this.size()];

        if (valueType == Measurement.MEASUREMENT_TYPE_DISTANCE) {
            for (int i=0; i < this.size(); ++i)
                data[i] = this.getById(i).getDistance();
        } else {
            for (int i=0; i < this.size(); ++i)
                data[i] = this.getById(i).getLight();
        }

        // The average of an empty array is absent, and that case returns 0.
        OptionalDouble average = DoubleStream.of(data).average();

        if (average.isPresent())
            return (float) average.getAsDouble();
        else return 0f;
    }

    float getRealtimeStd(int valueType) {
        return (float) Math.sqrt(variance(valueType));
    }

    // sample variance
    private double variance(int valueType) {

        double mean = getRealtimeMean(valueType);
        double count = 0;

        // Stays 0 when the mean is 0 or there are fewer than three samples; otherwise it divides
        // the squared deviations by n-1. Distances 300, 400, 500 give mean 400, squares summing to
        // 20000, variance 20000/2 = 10000 and std 100.
        if (mean != 0 && this.size() > 2) {
            if (valueType == Measurement.MEASUREMENT_TYPE_DISTANCE) {
                for (int i=0; i < this.size(); ++i)
                    count += Math.pow(mean - this.getById(i).getDistance(), 2);
                count /= (this.size() - 1);
            } else {
                for (int i=0; i < this.size(); ++i)
                    count += Math.pow(mean - this.getById(i).getLight(), 2);
                count /= (this.size() - 1);
            }
        }

        return count;
    }

    int[] getDistanceHistogram() {
        return this.distanceHistogram;
    }

    int[] getLightHistogram() {
        return this.lightHistogram;
    }

    /* Score is the weighted sum of time spent per distance category, using dioptrin for weighting.
    * The score is divided by time spent for getting an avg value. */
    float getDiopterHours(boolean recompute) {

        int[] distanceCounts;

        if (recompute)
            distanceCounts = this.getRangeCounts(DISTANCE_RANGES, Measurement.MEASUREMENT_TYPE_DISTANCE);
        else
            distanceCounts = this.distanceHistogram;

        // With recompute false this reads the cached histogram from the last
        // computeHistogramsAndMeanValues call. The result is the count-weighted mean of the
        // diopter weights: counts [10, 0, 0, 10] give (4*10 + 1*10)/20 = 2.5.
        if (distanceCounts.length == 0) return 0f;

        float score = 0f;
        int totalTime = 0;

        for (int i=0; i < DISTANCE_RANGES_DIOPTERS.length; ++i) {
            score += DISTANCE_RANGES_DIOPTERS[i] * distanceCounts[i];
            totalTime += distanceCounts[i];
        }

        // An empty stream has all-zero counts, and returning here avoids dividing by zero.
        if (totalTime == 0) return 0f;

        return score/totalTime;
    }

    float getLuxHours(boolean recompute) {

        int[] lightRangeCounts;

        if (recompute)
            lightRangeCounts = this.getRangeCounts(LIGHT_RANGES, Measurement.MEASUREMENT_TYPE_LIGHT);
        else
            lightRangeCounts = this.lightHistogram;

        if (lightRangeCounts.length == 0) return 0f;

        float score = 0f;
        int totalTime = 0;

        // Weights each bucket by its lower lux bound: counts [0, 0, 5, 5] give (100*5 + 500*5)/10
        // = 300.
        for (int i=0; i < LIGHT_RANGES.length; ++i) {
            score += LIGHT_RANGES[i] * lightRangeCounts[i];
            totalTime += lightRangeCounts[i];
        }

        if (totalTime == 0) return 0f;

        return score/totalTime;
    }

    static MeasurementStream load(String key) {

        Gson gson = new Gson();

        // An empty string stands for "nothing stored" and leads to a fresh stream.
        String json = SharedPref.read(key, "");

        // restore the stored session if there is one
        if (!json.equals("")) {

            // Gson uses the no-arg constructor, so fields missing from the JSON keep its values,
            // such as empty lists and the current time as timestamp.
            MeasurementStream stream = gson.fromJson(json, MeasurementStream.class);

            return stream;
        }

        return new MeasurementStream();
    }

    public void save(String key) {
        // Refreshed before serializing so the stored histogram and statistics describe the stored
        // samples.
        this.computeHistogramsAndMeanValues();

        Gson gson = new Gson();
        long t = System.nanoTime();
        String json = gson.toJson(this);
        SharedPref.write(key, json);

        // Nanoseconds to whole milliseconds.
        int time = (int) ((System.nanoTime() - t) / Math.pow(10, 6));
        // Size in kB by integer division of the JSON's byte length in the platform charset, so
        // anything under 1024 bytes logs 0.
        Utils.Log(String.format(Localization.gcl(), "Saved %s in %dms. %d kB JSON written.", key, time, json.getBytes().length/1024));
    }

    /**
     * Writes under a fixed key through getSimpleJSON, which also refreshes the cached statistics
     * first.
     */
    public void saveLendingStream() {
        SharedPref.write("lending_stream", this.getSimpleJSON());
    }

    public MeasurementStream getLendingStream() {
        // The null default tells a missing key apart from a stored value; the second read then
        // fetches the JSON.
        if (SharedPref.read("lending_stream", null) != null)
            return this.getFromJson(SharedPref.read("lending_stream",""));
        else
            return new MeasurementStream();
    }

    public String getSimpleJSON() {
        this.computeHistogramsAndMeanValues();
        Gson gson = new Gson();
        return String.format("%s", gson.toJson(this));
    }

    public MeasurementStream getFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, MeasurementStream.class);
    }

    @Override
    public int compareTo(MeasurementStream obj) {
        // Orders sessions by start time, earliest first.
        return Long.compare(this.timestamp, obj.timestamp);
    }
}
