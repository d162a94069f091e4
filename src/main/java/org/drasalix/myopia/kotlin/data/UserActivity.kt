/*
 * Stores one timed user event as an activity-type and value string pair with a seconds offset.
 * `offsetTime` shifts that offset and never lets it go below zero.
 */
package org.drasalix.myopia.kotlin.data

class UserActivity(value: Int, time: Int, activityType: String) {
    // field names are the keys of the serialized JSON
    private val a = arrayOf(activityType, value.toString())
    private var t: Int
    val time: Int get() = t

    companion object {
        const val ACTIVITY_TYPE_ROTATION = "r"
        const val ACTIVITY_TYPE_STEPS = "s"
        const val ACTIVITY_TYPE_SCREEN_ONOFF = "d"
        const val ACTIVITY_TYPE_APP = "p"
    }

    init{ this.t = time;

    }

    fun offsetTime(seconds: Int) { t = (t+seconds).coerceAtLeast(0) }


}
