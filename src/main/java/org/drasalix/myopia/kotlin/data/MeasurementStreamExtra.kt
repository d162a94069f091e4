package org.drasalix.myopia.kotlin.data

import com.github.mikephil.charting.data.Entry
import kotlin.math.min

/**
 * Blink samples go into streamExtra with millisecond times, not into the base seconds-based
 * stream.
 */
class MeasurementStreamExtra(profileCode: Int,
                             streamType: Int = TYPE_BLINK
): MeasurementStream(profileCode, streamType) {

    var streamExtra = ArrayList<MeasurementExtra>()


    fun add(leftEyeOpenProbability: Float, leftEyeX: Float, leftEyeY: Float, rightEyeOpenProbability: Float, rightEyeX: Float, rightEyeY: Float, distance: Float, light: Float) {

        streamExtra.add(MeasurementExtra(leftEyeOpenProbability, leftEyeX, leftEyeY, rightEyeOpenProbability, rightEyeX, rightEyeY, distance, light, getMillisRelativeToStreamStart()))
    }

    /**
     * Only the extra samples decide emptiness here.
     */
    override fun isEmpty(): Boolean {
        return streamExtra.isEmpty()
    }


    private fun getById(i: Int): MeasurementExtra {
        return streamExtra[i]
    }

    fun getMillisRelativeToStreamStart(): Int {
        return (System.currentTimeMillis()- timestamp).toInt()
    }


    /**
     * Get the last [maxDataPointCount] chart entries, in chronological order (oldest first)
     *   @param maxDataPointCount maximum number of data points returned
     *   @param type type of the entry to return (distance/light 0/1, left/right eye open probability 10/11)
     *   @return the chart entries as List<Entry>
     */
    fun getChartEntries(type: Int, maxDataPointCount: Int): List<Entry> {
        val results = ArrayList<Entry>()

        for(i in (min(streamExtra.size, maxDataPointCount)-1) downTo 0){


            // x runs from 1 for the oldest returned entry up to the count for the newest.
            results.add(Entry((min(streamExtra.size, maxDataPointCount)-i).toFloat(),
               when (type) {
                   0 -> getById(streamExtra.size - 1 - i).distance
                   1 -> getById(streamExtra.size - 1 - i).light
                   10 -> getById(streamExtra.size - 1 - i).eyesOpenProbability.first
                   11 -> getById(streamExtra.size - 1 - i).eyesOpenProbability.second
                   else -> 0f
               }
        ))



        }
        return results


    }


}
