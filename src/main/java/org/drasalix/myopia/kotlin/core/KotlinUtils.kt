@file:JvmName("KotlinUtils")
@file:JvmMultifileClass

package org.drasalix.myopia.kotlin.core

import android.location.LocationManager
import java.util.Calendar

/**
 * Checks if the network location provider is enabled
 *
 * @param locationManager
 * @return true if the network provider is enabled, false otherwise
 */
fun hasWifi(locationManager: LocationManager): Boolean{
    return locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
}

/**
 * Checks if device is connected to gps or not
 *
 * @param locationManager
 * @return true if if gps is enabled, false otherwise
 */
fun isGPSEnabled(locationManager: LocationManager): Boolean {
    return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
}

/**
 * Keeps one calendar per calendar day
 */
fun distinctDaysFromList(calendars: Array<Calendar>): List<Calendar> {
    // The first calendar for each (year, day-of-year) pair is kept, and input order is preserved.
    return calendars.distinctBy { it.get(Calendar.YEAR) to it.get(Calendar.DAY_OF_YEAR) }
}

/**
 * Builds a list of calendars, one per day, going back from today
 */
fun getCalendarList(days: Int): List<Calendar> {
    // Offset 0 is today, so days = 3 gives today, yesterday and two days ago. Each keeps the
    // current time of day. A days value of 0 or less gives an empty list.
    return (0 until days).map { offset ->
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -offset) }
    }
}
