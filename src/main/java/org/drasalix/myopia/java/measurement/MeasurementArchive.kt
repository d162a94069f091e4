/*
 * Keeps, for one profile, an ordered list of stream timestamps, each of which maps through
 * generateKey to a shared-preferences key where a MeasurementStream is stored. addOrUpdate either
 * overwrites the stream whose getDateMin date matches an existing entry or appends a new
 * timestamp. The read methods look up timestamps by recency or by calendar day and load the
 * streams from preferences. The timestamp list itself is persisted separately by save and restored
 * by load, so callers must call save after adding to keep new entries across restarts. The
 * companion's meanMeasurementStream folds several streams into one.
 */
package org.drasalix.myopia.java.measurement

import com.google.gson.Gson
import java.util.Calendar
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.SharedPref
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.extensions.getTimestampCappedToDay

/**
 * The MeasurementArchive is technically a map from a 15min-duration-resolution bins to MeasurementStream
 */
class MeasurementArchive(private val profileId: Int) {
    /**
     * Insertion order of addOrUpdate, so the last element is the most recently added stream, which
     * the recency checks rely on.
     */
    private var timestamps: MutableList<Long>? = null
    /**
     * Never reassigned in this class, so only the QUARTERLY branches of generateKey and
     * mostRecentStreamDurationMillis are reached.
     */
    private var streamDuration = DURATION.QUARTERLY

    enum class DURATION {
        DAILY, HOURLY, QUARTERLY
    }

    init {
        this.timestamps = ArrayList()
    }

    fun size(): Int {
        return if (timestamps != null) timestamps!!.size else 0
    }

    fun getMostRecentStreamOrEmpty(): MeasurementStream {
        val ms: MeasurementStream
        // A fresh stream is returned once the window has passed, so callers start a new bin
        // instead of extending an old one.
        if (mostRecentStreamDurationHasElapsed) {
            ms = MeasurementStream()
        } else {
            ms = mostRecentStream
        }
        return ms
    }

    fun getTodayStreamOrEmpty(): MeasurementStream {
        // Averages every stream recorded today; with none, the mean of an empty list is a blank
        // stream with no timestamp.
        return meanMeasurementStream(getStreamsByCalendarDate(Calendar.getInstance(), false))
    }

    private val mostRecentStream: MeasurementStream
        get() {
            val ms: MeasurementStream
            if (size() > 0) {
                val timestamp = timestamps!![size() - 1]
                // Reloads from preferences on each access rather than caching.
                ms = MeasurementStream.load(generateKey(profileId, timestamp))
            } else {
                ms = MeasurementStream()
            }
            return ms
        }

    val isNewDay: Boolean
        get() {
            var isNewDay = true
            // An empty archive counts as a new day.
            if (size() >= 1) {
                val newestDateInt = timestamps!![size() - 1].getTimestampCappedToDay()
                val nowDateInt = System.currentTimeMillis().getTimestampCappedToDay()
                // Both sides are capped to the day, so any time later today compares equal and
                // gives false.
                isNewDay = newestDateInt < nowDateInt
            }
            return isNewDay
        }

    private val mostRecentStreamDurationMillis: Long
        get() = when (streamDuration) {
            MeasurementArchive.DURATION.QUARTERLY -> 15 * 60 * 1000L    // 15min * 60 sec * 1000 ms
            MeasurementArchive.DURATION.HOURLY -> 60 * 60 * 1000L       // 60 min * 60 sec * 1000 ms
            MeasurementArchive.DURATION.DAILY -> 24 * 60 * 60 * 1000L   // 24 hour * 60 min * 60 sec * 1000 ms
        }

    val mostRecentStreamDurationHasElapsed: Boolean
        get() {
            var hasElapsed = true
            if (size() >= 1) {
                val now = System.currentTimeMillis()
                val mostRecentTs = timestamps!![size() - 1]
                // For QUARTERLY the window is 900000 ms: a last timestamp at 10:00:00 with now at
                // 10:14:00 gives 840000, not elapsed; at 10:15:00.001 it is elapsed. Empty archive
                // counts as elapsed.
                hasElapsed = now - mostRecentTs > mostRecentStreamDurationMillis
            }
            return hasElapsed
        }

    //Note: make sure this function is called from a synchronized environment
    fun addOrUpdate(ms: MeasurementStream) {
        // Requires a non-null timestamp on the incoming stream; the loop scans from newest to
        // oldest and stops at the first entry with the same getDateMin date.
        val tsAsDate = Localization.getDateMin(ms.timestamp!!)
        var mostRecentMatchingIndex = -1
        for (i in this.size() - 1 downTo 0) {
            val recentTsAsDate = Localization.getDateMin(timestamps!![i])
            if (tsAsDate == recentTsAsDate) {
                mostRecentMatchingIndex = i
                break
            }
        }
        if (mostRecentMatchingIndex != -1) {
            //Update the existing MeasurementStream
            ms.save(generateKey(profileId, timestamps!![mostRecentMatchingIndex]))
        } else {
            //Create a new one
            timestamps!!.add(ms.timestamp!!)
            ms.save(generateKey(profileId, ms.timestamp!!))
        }
    }

    //Returns the sorted streams recorded on the given calendar day; dropLast leaves out the last one
    fun getStreamsByCalendarDate(dateToFind: Calendar, dropLast: Boolean): List<MeasurementStream> {
        val ids = getIdsByCalendarDate(dateToFind)
        val streams = ArrayList<MeasurementStream>()
        // Indices come in list order, so the dropped one is the last matching entry added.
        val cleanedIDs = if (dropLast && !ids.isEmpty()) ids.dropLast(1) else ids
        for (i in cleanedIDs) {
            streams.add(MeasurementStream.load(generateKey(profileId, timestamps!![i])))
        }
        // Sorting relies on MeasurementStream's own ordering, not on list order.
        streams.sort()
        return streams
    }

    private fun getIdsByCalendarDate(dateToFind: Calendar): List<Int> {
        val ids = ArrayList<Int>()
        for (i in 0 until size()) {
            val cal = getCalendarById(i)
            // Uses the default Calendar time zone for both sides, so day boundaries follow the
            // device setting.
            if (cal[Calendar.YEAR] == dateToFind[Calendar.YEAR] &&
                    cal[Calendar.MONTH] == dateToFind[Calendar.MONTH] &&
                    cal[Calendar.DAY_OF_MONTH] == dateToFind[Calendar.DAY_OF_MONTH]) {
                ids.add(i)
            }
        }
        return ids
    }

    private fun getCalendarById(i: Int): Calendar {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamps!![i]

        return cal
    }

    fun generateKey(profileId: Int, timestamp: Long): String {
        return when (streamDuration) {
            MeasurementArchive.DURATION.DAILY -> {
                val day = Localization.getDate(timestamp)
                String.format(Localization.gcl(), "%s_%s", KEY_MEASUREMENT_ARCHIVE, day)
            }
            MeasurementArchive.DURATION.HOURLY -> {
                val hour = Localization.getDateHour(timestamp)
                // Example: profileId 3 gives "measurement_archive_3_" followed by the getDateHour
                // text, sharing a prefix with the archive key built in load and save.
                String.format(Localization.gcl(), "%s_%d_%s", KEY_MEASUREMENT_ARCHIVE, profileId, hour)
            }
            MeasurementArchive.DURATION.QUARTERLY -> {
                val quarter = Localization.getDateMin(timestamp)
                String.format(Localization.gcl(), "%s_%d_%s", KEY_MEASUREMENT_ARCHIVE, profileId, quarter)
            }
        }
    }

    fun load() {
        try {
            val gson = Gson()
            // Same key shape as save; stream keys differ only by their extra date suffix.
            val key = String.format("%s_%d", KEY_MEASUREMENT_ARCHIVE, profileId)
            val json = SharedPref.read(key, "")
            // An empty or missing entry leaves the current list untouched.
            if (json.length > 0) {
                // Gson builds a throwaway archive from which only timestamps is copied; profileId
                // and streamDuration stay as constructed.
                val measurementArchive = gson.fromJson(json, MeasurementArchive::class.java)
                timestamps = measurementArchive.timestamps
            }
        } catch (e: Exception) {
            // Parse or read failures are logged and swallowed, leaving the previous list in place.
            Utils.Log("Unexpected Exception on MeasurementArchive.load: " + e.message)
        }

    }

    fun save() {
        val gson = Gson()
        // Serializes all fields of this object, though load uses only timestamps.
        val json = gson.toJson(this)
        val key = String.format("%s_%d", KEY_MEASUREMENT_ARCHIVE, profileId)
        SharedPref.write(key, json)
    }

    //Returns timestamps for all the streams this archive contains
    //that have the same calendar day (YEAR, MONTH, DAY) as the stream being
    //passed in.
    private fun getArchiveTimestampsForTheSameDayAsThisStream(ms: MeasurementStream): List<Long> {
        val msCal = ms.timestampAsCalendar
        val fitsAmongMe = ArrayList<Long>()
        val dataCal = Calendar.getInstance()
        if (timestamps != null) {
            for (longItem in timestamps!!) {
                dataCal.setTimeInMillis(longItem)
                if (dataCal[Calendar.YEAR] == msCal[Calendar.YEAR] &&
                        dataCal[Calendar.MONTH] == msCal[Calendar.MONTH] &&
                        dataCal[Calendar.DAY_OF_MONTH] == msCal[Calendar.DAY_OF_MONTH]) {
                    fitsAmongMe.add(longItem)
                }
            }
        }
        return fitsAmongMe
    }

    fun removeAllStreamsForTheSameDayAsThisStream(stream: MeasurementStream) {
        // Locks on this archive, so callers of addOrUpdate synchronizing on the same object are
        // kept out while entries are removed.
        synchronized(this) {
            for (longItem in getArchiveTimestampsForTheSameDayAsThisStream(stream)) {
                // Deletes the stored stream before dropping its timestamp; the list change is
                // persisted only by a later save.
                SharedPref.remove(generateKey(profileId, longItem))
                if (timestamps != null) {
                    // Removes by value, the first equal timestamp.
                    timestamps!!.remove(longItem)
                }
            }
        }
    }

    companion object {
        const val KEY_MEASUREMENT_ARCHIVE = "measurement_archive"

        const val ARCHIVE_SAVE_INTERVAL = 60
        /**
         * Evaluates to 900.
         */
        const val ARCHIVE_SERVER_SYNC_INTERVAL = ARCHIVE_SAVE_INTERVAL * 15  //15min

        //Static helper function to take in multiple streams and calculate
        //the corresponding daily stream.
        fun meanMeasurementStream(argStreams: List<MeasurementStream>): MeasurementStream {
            val ms = MeasurementStream()
            var distHist = IntArray(MeasurementStream.DISTANCE_RANGES.size)
            var lightHist = IntArray(MeasurementStream.DISTANCE_RANGES.size)
            var meanDistance = 0f
            var meanLight = 0f
            var stdDev = 0f
            var varianceLight = 0f
            val stream = ArrayList<Measurement>()
            val userActivity = ArrayList<UserActivity>()
            for (item in argStreams) {
                // Histograms are summed bin by bin, while the scalar fields below are averaged
                // over the stream count.
                distHist = Utils.sumSameSizeArrays(distHist, item.distanceHistogram)
                lightHist = Utils.sumSameSizeArrays(lightHist, item.lightHistogram)
                meanDistance += item.meanDistance
                meanLight += item.meanLight
                stdDev += item.stdDistance
                varianceLight += item.stdLight
                stream.addAll(item.stream)
                userActivity.addAll(item.userActivity)
            }
            if (argStreams.size > 0) {
                // Example: two streams with meanDistance 30 and 40 sum to 70, divided by 2 gives
                // 35.
                meanDistance /= argStreams.size.toFloat()
                meanLight /= argStreams.size.toFloat()
                stdDev /= argStreams.size.toFloat()
                varianceLight /= argStreams.size.toFloat()
                // The result takes the first input's timestamp; with no inputs it keeps the
                // default, and all sums stay zero.
                ms.setTimestamp(argStreams[0].timestamp)
            }

            ms.setDistanceHistogram(distHist)
            ms.setLightHistogram(lightHist)
            // Raw measurements and activities of all inputs are concatenated in input order.
            ms.setStream(stream)
            ms.setUserActivity(userActivity)
            ms.setMeanDistance(meanDistance)
            ms.setStdDistance(stdDev)
            ms.setMeanLight(meanLight)
            ms.setStdLight(varianceLight)
            return ms
        }
    }
}
