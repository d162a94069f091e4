/*
 * Holds the JSON key names for a location and builds a placeholder Location whose latitude and
 * longitude are both zero.
 */
package org.drasalix.myopia.kotlin.core.extensions

import android.location.Location

class LocationExtensions {

    companion object {
        const val KEY_LATITUDE = "LATITUDE"
        const val KEY_LONGITUDE = "LONGITUDE"
        fun empty(): Location =
            Location("drasaLixLocation").apply {
                this.latitude = 0.toDouble()
                this.longitude = 0.toDouble()
            }
    }
}
