/*
 * Records distance and light samples plus timed user activity for one profile and stores them as
 * Gson JSON in shared preferences. The storage key is built from the profile code and stream type,
 * plus a date string for the default type. Samples and activities are stamped in whole seconds
 * since `timestamp`. `updateStatistics` refreshes the histogram, mean and deviation fields, and
 * runs before `save` and `getJSON` so the serialized summaries match the samples.
 * `getMeasurementStreamForUpload` takes a copy from a chosen sample onward, with its times rebased
 * to that sample.
 */
package org.drasalix.myopia.kotlin.data

import com.github.mikephil.charting.data.PieEntry
import com.google.gson.Gson
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.log
import java.util.Arrays
import kotlin.math.pow
import kotlin.math.sqrt

open class MeasurementStream(
        var profileCode: Int,
        private var streamType: Int = TYPE_DEFAULT ) : Comparable<MeasurementStream> {

    companion object {
        private const val KEY_MEASUREMENT_STREAM_DEFAULT = "measurement_archive_%d_%s"  // profile code, date
        private const val KEY_MEASUREMENT_STREAM_LENDING = "lending_stream_%d"           // profile code
        private const val KEY_MEASUREMENT_STREAM_BLINK = "blink_stream_%d"


        const val TYPE_DEFAULT = 0 // default live stream
        const val TYPE_LENDING = 1 // interval stream for lending

        const val TYPE_BLINK = 2 // interval stream for blink


        /**
         * Bucket boundaries for `getRangeCounts`: (0,250], (250,333], (333,500], with the last
         * slot taking every other value.
         */
        val DISTANCE_RANGES = floatArrayOf(0f, 250f, 333f, 500f)
        val LIGHT_RANGES = floatArrayOf(0f, 5f, 100f, 500f)

        /**
         * Load MeasurementStream based on profile ID from shared preferences
         * @param profileCode matching profile ID
         * @param timestamp optional reference timestamp used to build the storage key
         * @param streamType type of the stream
         * @return MeasurementStream object, or a new one if nothing is stored
         */
        @Suppress("SameParameterValue")
        fun load(profileCode: Int, timestamp: Long=0, streamType: Int= TYPE_DEFAULT): MeasurementStream {

            val key = getSharedPreferencesKey(profileCode, timestamp, streamType)

            // An empty string means nothing is stored, so a fresh stream is returned instead of
            // parsed.
            val json = App.sharedPreferencesManager.readString(key, String.empty())

            return if(json.isNotEmpty())
                Gson().fromJson(json, MeasurementStream::class.java)
            else MeasurementStream(profileCode, streamType)

        }


        @Suppress("SameParameterValue")
        fun getSharedPreferencesKey(profileCode: Int, timestamp: Long=0, streamType: Int= TYPE_DEFAULT): String{
            // Only the default type puts a date in its key, so default streams are stored per
            // date. Any type other than 0 or 1 falls to the blink key.
            return when(streamType){
                TYPE_DEFAULT ->  String.format(KEY_MEASUREMENT_STREAM_DEFAULT, profileCode, Localization.getDateMin(timestamp))
                TYPE_LENDING -> String.format(KEY_MEASUREMENT_STREAM_LENDING, profileCode)
                else -> String.format(KEY_MEASUREMENT_STREAM_BLINK, profileCode)
            }
        }


    }

    /**
     * Milliseconds. For default streams it feeds the storage key, so shifting it changes where
     * `save` writes.
     */
    var timestamp = System.currentTimeMillis()                   // timestamp of measurement start
    private var stream = ArrayList<Measurement>()         // the stream array of measurements
    private var userActivity = ArrayList<UserActivity>()  // user activity such as screen on/off and rotation
    private var dataSampleInterval: Float = 1f            // seconds/sample
    /**
     * Set only through `setSampleIdToUploadFrom`. 0 means upload everything.
     */
    private var sampleIdToUploadFrom: Int=0               // if remote upload process started from, store it

    private var distanceHistogram: IntArray = IntArray(0)
    private var lightHistogram: IntArray = IntArray(0)
    var meanDistance = 0f; private var meanLight = 0f
    private var stdDistance = 0f
    private var stdLight = 0f

    /**
     * Fills the statistic fields at construction, which gives zeros while the stream is empty.
     */
    init{ updateStatistics()
    }

    fun save(){
        updateStatistics()
        val startTime = System.nanoTime()
        // Gson writes the private fields too, including histograms and statistics, which is why
        // `updateStatistics` runs first.
        val json =  Gson().toJson(this)
         App.sharedPreferencesManager.writeString(getSharedPreferencesKey(profileCode, timestamp, streamType), json)
        App.log(String.format(Localization.gcl(), "MeasurementStream saved in %dms as " + getSharedPreferencesKey(profileCode, timestamp, streamType) + ". %d kB JSON written.",
                ((System.nanoTime() - startTime)/ Math.pow(10.0, 6.0)).toInt(),  (json.toByteArray().size/1024)))
    }

    fun remove(){
        App.sharedPreferencesManager.remove(getSharedPreferencesKey(profileCode, timestamp, streamType))
    }

    fun copy(): MeasurementStream {

        // A JSON round trip gives the copy its own lists, so changing the copy's stream leaves
        // this one untouched.
        val json =  Gson().toJson(this)
        return Gson().fromJson(json, MeasurementStream::class.java)
    }

    fun size(): Int {
        return stream.size
    }

    open fun isEmpty(): Boolean {
        return stream.isEmpty()
    }

    override fun compareTo(other: MeasurementStream): Int {
        return this.timestamp.compareTo(other.timestamp)
    }

    fun correspondsTo(other: MeasurementStream): Boolean{
        // True when all three parts of the storage key match, that is, both would save under the
        // same key.
        return this.timestamp==other.timestamp && this.profileCode==other.profileCode && this.streamType == other.streamType
    }

    fun add(distance: Float, light: Float){

        // Time is whole seconds since `timestamp`, truncated.
        stream.add(Measurement(distance, light, getSecondsRelativeToStreamStart()))
    }

    fun setSampleIdToUploadFrom(sampleId: Int) {
        // Out-of-range ids are ignored and the previous value is kept.
        if(sampleId in 0..(stream.size-1))  sampleIdToUploadFrom = sampleId
    }

    fun getMeasurementStreamForUpload(): MeasurementStream{
        if(sampleIdToUploadFrom<=0) return this
        // Example: with 10 samples, an id of 9 or more yields an empty stream, while an id of 3
        // keeps samples 3 to 9.
        if(sampleIdToUploadFrom>=stream.size-1) return MeasurementStream(profileCode, streamType) // return empty stream if at most one sample remains

        // Seconds offset of the first kept sample, later used to rebase every time.
        val subTimestamp = stream[sampleIdToUploadFrom].time

        // create a copy of current instance and update stream and user activity streams, and offset timepoints
        val subStream =  copy()

        subStream.stream = ArrayList(stream.subList(sampleIdToUploadFrom, stream.size))
        // If the index is 0, every activity is kept, so the copied list stays as it is.
        val firstUserActivityIndex = userActivity.indexOfFirst { it.time>= subTimestamp }
        // No activity at or after the start: the sub-stream carries none.
        if (firstUserActivityIndex < 0) subStream.userActivity = ArrayList()
        else if(firstUserActivityIndex>0) subStream.userActivity = ArrayList(userActivity.subList(firstUserActivityIndex, userActivity.size))

        // Example: a first sample at 120 s moves `timestamp` forward by 120000 ms, and all kept
        // times drop by 120.
        subStream.offsetTime(subTimestamp)

        subStream.updateStatistics()
        App.log("MeasurementStream: subStream from $sampleIdToUploadFrom")

        return subStream
    }


    private fun offsetTime(offsetSeconds: Int) {
        // Converts seconds to milliseconds, so the new start matches the first kept sample.
        timestamp += offsetSeconds*1000
        stream.forEach { it.offsetTime(-offsetSeconds) }
        userActivity.forEach { it.offsetTime(-offsetSeconds) }
    }

    private fun getSecondsRelativeToStreamStart(): Int {
        return ((System.currentTimeMillis()- timestamp)/1000).toInt()
    }

    private fun getMeasurementById(i: Int): Measurement {
        return stream[i]
    }



    private fun getTotalTime(): Float{
        // Counts each sample as one `dataSampleInterval` and ignores the recorded times.
        return stream.size * dataSampleInterval
    }

    val totalTimeMin: Float get(){
        return getTotalTime()/60f
    }


    fun getJSON(recomputeHistograms: Boolean=true): String{
        if(recomputeHistograms) updateStatistics()
        return String.format("%s",Gson().toJson(this) )


    }



    /**
     * Type 0 reads distance and any other value reads light. An empty stream gives 0.
     */
    private fun getRealtimeMean(type: Int): Float{
        val data = DoubleArray(size())
        if(type==0) for(i in data.indices) data[i] = getMeasurementById(i).distance.toDouble()
        else for(i in data.indices) data[i] = getMeasurementById(i).light.toDouble()

        val avg = Arrays.stream(data).average()
        return if(avg.isPresent)
            avg.asDouble.toFloat()
        else
            0f

    }
    private fun getRealtimeStd(type: Int): Float{
        return  sqrt(variance(type)).toFloat()
    }

    private fun variance(type: Int): Double { val mean = getRealtimeMean(type).toDouble()
        var  sum = 0.0
        // Gives 0 when the mean is exactly 0 or there are fewer than 3 samples. Otherwise it is
        // the sample variance over n-1. Example: distances 1, 2, 3 give mean 2, squared sum 2 and
        // variance 1.
        if(mean!= 0.0 && size()>2) {
            if(type == 0) for(i in 0 until size()) sum+=  (mean- getMeasurementById(i).distance).pow(2)
            else for(i in 0 until size()) sum+= (mean- getMeasurementById(i).light).pow(2)
            sum /= (size()-1)
        }
        return sum
    }

    fun addDisplayRotation(rotation: Int) {
        userActivity.add(UserActivity(rotation, getSecondsRelativeToStreamStart(), UserActivity.ACTIVITY_TYPE_ROTATION))
    }

    fun addStepCount(stepCount: Int) {
        userActivity.add(UserActivity(stepCount, getSecondsRelativeToStreamStart(), UserActivity.ACTIVITY_TYPE_STEPS))
    }

    fun addScreenOnOff(screenOnOff: Int) {
        userActivity.add(UserActivity(screenOnOff, getSecondsRelativeToStreamStart(), UserActivity.ACTIVITY_TYPE_SCREEN_ONOFF))
    }


    /**
     * The result has one slot per boundary. Each slot but the last counts values in (previous,
     * current], and the last takes the remainder.
     */
    private fun getRangeCounts(ranges: FloatArray, type: Int): IntArray {
        val countsTemp = IntArray(ranges.size)
        var countedSum = 0
        val data = DoubleArray(size())
        if (type == 0) for (i in data.indices) data[i] = getMeasurementById(i).distance.toDouble() else for (i in data.indices) data[i] = getMeasurementById(i).light.toDouble()
        for (rangeIndex in 1 until ranges.size) {
            val startRange = ranges[rangeIndex - 1].toDouble()
            val endRange = ranges[rangeIndex].toDouble()
            // The lower bound is strict, so values at or below the first boundary land in the last
            // slot. Example: distances 0, 100, 300, 600 give [1, 1, 0, 2].
            countsTemp[rangeIndex - 1] = Arrays.stream(data).filter { n: Double -> startRange < n && n <= endRange }.count().toInt()
            countedSum += countsTemp[rangeIndex - 1]
        }
        // The remainder counts values above the top boundary and values at or below the first one.
        countsTemp[ranges.size - 1] = size() - countedSum
        return countsTemp
    }

    fun getPieChartData(type: Int): List<PieEntry>{
         val values = ArrayList<PieEntry>()

        if(type == 0){
            val counts = getRangeCounts(DISTANCE_RANGES, type)


            for(i in counts.indices){

                val label: String = if(i<counts.size-1)
                    // Distance boundaries are divided by 10 for the labels, which gives "0 - 25",
                    // "25 - 33", "33 - 50" and "50+".
                    String.format(Localization.gcl(),"%1.0f - %1.0f",  DISTANCE_RANGES[i] /10f,  DISTANCE_RANGES[i+1] /10f)
                else
                    String.format(Localization.gcl(), "%1.0f+",  DISTANCE_RANGES[i] /10f)

                // Slice size is in minutes: count × seconds per sample / 60.
                values.add(PieEntry(counts[i]* dataSampleInterval/60f, label))
            }
        }
        else{
            val counts = getRangeCounts(LIGHT_RANGES, type)


            for(i in counts.indices){
                @Suppress("LiftReturnOrAssignment")
                val label: String = if(i<counts.size-1)
                    String.format(Localization.gcl(),"%1.0f - %1.0f", LIGHT_RANGES[i], LIGHT_RANGES[i+1])
                else String.format(Localization.gcl(), "%1.0f+", LIGHT_RANGES[i])
                values.add(PieEntry(counts[i]* dataSampleInterval/60f, label))
            }
        }

        return values
    }

    /**
     * Recomputes every serialized summary from the current samples. Call it after changing
     * `stream` and before serializing.
     */
    fun updateStatistics(){
        distanceHistogram = getRangeCounts(DISTANCE_RANGES, 0)
        meanDistance = getRealtimeMean(0)
        stdDistance = getRealtimeStd(0)

        lightHistogram = getRangeCounts(LIGHT_RANGES, 1)
        meanLight = getRealtimeMean(1)
        stdLight = getRealtimeStd(1)
    }




}
