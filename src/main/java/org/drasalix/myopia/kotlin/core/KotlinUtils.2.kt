@file:JvmName("KotlinUtils")
@file:JvmMultifileClass

package org.drasalix.myopia.kotlin.core

import android.location.LocationManager
import java.util.Calendar

fun LocationManager.isGPSEnabled() = isProviderEnabled(LocationManager.GPS_PROVIDER)

fun LocationManager.hasWifi() = isProviderEnabled(LocationManager.NETWORK_PROVIDER)

/**
 * Clones each entry so the caller's calendars stay unchanged, then keeps the first entry of each
 * day, in input order.
 */
fun distinctDaysFromList(list: Array<Calendar>): List<Calendar> =
    list
        .map { (it.clone() as Calendar) }
        .map { it.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }}
        .distinctBy { it.timeInMillis }

/**
 * Seven gives six days ago through today, each at the current time of day. Zero or less gives an
 * empty list.
 */
fun getCalendarList(numberOfDaysUntilToday: Int = 7): List<Calendar> {
    val calendarList = arrayListOf<Calendar>()
    var iterator = numberOfDaysUntilToday - 1

    // Oldest day first, ending with today
    while (iterator >= 0) {
        val currentDay = Calendar.getInstance()
        currentDay.add(Calendar.DAY_OF_YEAR, iterator * -1)
        calendarList.add(currentDay)
        iterator--
    }

    return calendarList
}
