/*
 * Keeps a per-profile index of stream timestamps, stored as JSON in shared preferences, and
 * rebuilds a calendar day's streams by loading each one with MeasurementStream.load. The
 * constructor loads the stored list, and each add or remove that changes it writes it back at
 * once. Adding skips a timestamp that is already present. Day queries scan every timestamp and
 * compare year, month and day in the default Calendar's time zone.
 */
package org.drasalix.myopia.kotlin.data

import com.google.gson.Gson
import java.util.Calendar
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.getTimestampCappedToDay

class MeasurementArchive(val profileCode: Int) {

    companion object {
        /**
         * This is formatted with profileCode, so each profile gets its own preferences key;
         * profile 3, for example, uses measurement_archive_index_3.
         */
        const val KEY_MEASUREMENT_ARCHIVE = "measurement_archive_index_%d"
        const val ARCHIVE_SAVE_INTERVAL = 180
        const val ARCHIVE_SERVER_SYNC_INTERVAL = 15 * 60
    }

    private var timestamps = mutableListOf<Long>()

    init {
        load()
    }

    fun size() = timestamps.size

    fun addStreamAndSave(measurementStream: MeasurementStream) {
        if (!timestamps.contains(measurementStream.timestamp)) {
            timestamps.add(measurementStream.timestamp)
            save()
        }
    }

    fun removeStreamAndSave(measurementStream: MeasurementStream) {
        if (timestamps.contains(measurementStream.timestamp)) {
            timestamps.remove(measurementStream.timestamp)
            save()
        }
    }

    /**
     * This uses the most recently added timestamp, not the largest one, and compares capped days
     * against now; an empty archive is never a new day.
     */
    fun isNewDay() =
            (size() > 0) && (timestamps.last().getTimestampCappedToDay() < System.currentTimeMillis().getTimestampCappedToDay())

    fun getTodayStreamOrEmpty(): MeasurementStream {
        val calendar = Calendar.getInstance()

        val measurementStreamList = getMeasurementStreamListByCalendar(calendar)

        // The list is sorted, so this takes the last stream in MeasurementStream's ordering; with
        // no stream today it returns a fresh MeasurementStream built with 0.
        return if (measurementStreamList.size > 0) measurementStreamList.last() else MeasurementStream(profileCode, 0)
    }

    fun getMeasurementStreamListByCalendar(calendarDay: Calendar): List<MeasurementStream> {
        val result: MutableList<MeasurementStream> = mutableListOf()
        val timestampList: List<Long> = getTimestampListByCalendar(calendarDay)

        if (timestampList.isNotEmpty()) {
            timestampList.forEach { timestamp ->
                result.add(MeasurementStream.load(profileCode, timestamp, 0))
            }
            result.sort()
        }

        return result
    }

    private fun getTimestampListByCalendar(calendarDay: Calendar): List<Long> {
        val result: MutableList<Long> = mutableListOf()

        for (id in 0 until size()) {
            val calendar = getCalendarByTimestampId(id)
            if ((calendar.get(Calendar.YEAR) == calendarDay.get(Calendar.YEAR)) &&
                    (calendar.get(Calendar.MONTH) == calendarDay.get(Calendar.MONTH)) &&
                    (calendar.get(Calendar.DAY_OF_MONTH) == calendarDay.get(Calendar.DAY_OF_MONTH))) {
                result.add(timestamps[id])
            }
        }

        return result
    }

    private fun getCalendarByTimestampId(id: Int): Calendar = Calendar.getInstance().apply {
        timeInMillis = timestamps[id]
    }

    fun load() { try {
        val json = App.sharedPreferencesManager.readString(String.format(KEY_MEASUREMENT_ARCHIVE, profileCode), String.empty())
        if (!json.isEmpty()) {
            // Gson builds a whole MeasurementArchive and only its timestamps list is kept; a parse
            // failure is logged and leaves the current list unchanged.
            timestamps = Gson().fromJson(json, MeasurementArchive::class.java).timestamps
        }
    } catch (e: Exception) {
        Utils.Log("Unexpected Exception on MeasurementArchive.load: " + e.message)
    } }

    fun save() {
        // The whole object is serialized, so the stored JSON holds profileCode alongside
        // timestamps.
        App.sharedPreferencesManager.writeString(
                String.format(KEY_MEASUREMENT_ARCHIVE, profileCode), Gson().toJson(this)
        )
    }

}
