/*
 * Keeps one sample of distance, light and time as integers and converts them back to Float on
 * read, so fractional input is truncated.
 */
package org.drasalix.myopia.kotlin.data

open class Measurement(d: Float, l: Float, t: Int) {

    companion object {
        const val DATA_SAMPLE_INTERVAL = 1f
        const val MEASUREMENT_TYPE_DISTANCE = 0
        const val MEASUREMENT_TYPE_LIGHT = 1
    }

    private var d: Int = d.toInt()
    private var l: Int = (l * 100).toInt() // stored in hundredths
    private var t: Int = t

    val distance: Float
        get() = d.toFloat()
    val light: Float
        get() = l / 100f
    var time: Int
        get() = t
        set(newT) {
            t = newT
        }

    fun offsetTime(offsetSeconds: Int): Unit {
        // Time is clamped at zero, so a time of 5 with an offset of -10 becomes 0.
        t = Math.max(0, (t + offsetSeconds))
    }

}
