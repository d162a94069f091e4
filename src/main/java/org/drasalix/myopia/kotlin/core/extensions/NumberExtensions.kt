package org.drasalix.myopia.kotlin.core.extensions

import java.util.Calendar

/**
 * Extension function that strips the time component of the timestamp in Long form.
 */
fun Long.getTimestampCappedToDay(): Long =
    Calendar
        .getInstance()
        .apply {
            // Uses the device's default time zone, so where the day starts depends on it.
            timeInMillis = this@getTimestampCappedToDay
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.run {
            timeInMillis
        }

/**
 * Negative for future timestamps. For example, 90,500 ms ago gives 90. The Int conversion
 * overflows beyond about 68 years.
 */
fun Long.secondsSince(): Int =
    ((System.currentTimeMillis() - this) / 1000).toInt()

/**
 * Extensions to create defaults for Double, Float, Int, Long
 */
fun Double.Companion.default(): Double = 0.toDouble()

fun Float.Companion.default(): Float = 0.toFloat()

fun Int.Companion.default(): Int = 0

fun Long.Companion.default(): Long = 0L

fun Double.Companion.empty(): Double = 0.toDouble()

/**
 * Interpolates between y0 and y1 to find y at point x.
 */
fun linearFit(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float =
    ((y1 - y0) / (x1 - x0)).let { m ->
        m * x + (y0 - m * x0)
    }

fun Float.Companion.defaultFloat(): Float = Float.default()

fun Int.Companion.defaultInt(): Int = Int.default()

fun Long.Companion.defaultLong(): Long = Long.default()

fun String.Companion.empty(): String = ""
