/*
 * Converts a Location to and from a JSON object under the LocationExtensions keys, storing each
 * coordinate as a string, and treats a zero coordinate as an empty location.
 */
@file:JvmName("LocationExtensionsKt")

package org.drasalix.myopia.kotlin.core.extensions

import android.location.Location
import org.json.JSONObject

/**
 * Either coordinate being exactly zero counts as empty, so a real point on the equator or prime
 * meridian also reads as empty.
 */
fun Location.isEmpty() =
    this.latitude.toString().isEmpty() || this.longitude.toString().isEmpty()
        || this.latitude == 0.toDouble() || this.longitude == 0.toDouble()

fun Location.toJSON(): String {
    return JSONObject().apply {
        this.put(LocationExtensions.KEY_LATITUDE, latitude.toString())
        this.put(LocationExtensions.KEY_LONGITUDE, longitude.toString())
    }.toString()
}

/**
 * The inverse of Location.toJSON(). Text that is not such an object gives LocationExtensions.empty().
 */
fun String.toLocation(): Location =
    try {
        JSONObject(this).let { json ->
            LocationExtensions.empty().apply {
                latitude = json.getString(LocationExtensions.KEY_LATITUDE).toDouble()
                longitude = json.getString(LocationExtensions.KEY_LONGITUDE).toDouble()
            }
        }
    } catch (e: Exception) {
        LocationExtensions.empty()
    }
