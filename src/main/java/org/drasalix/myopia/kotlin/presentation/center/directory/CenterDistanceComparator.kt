/*
 * Orders centers by their straight-line distance in metres from App.lastKnownLocation, nearest
 * first, for use in sorting.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.Center

class CenterDistanceComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Each argument is cast to Center, so any other element type throws ClassCastException.
        return compareValues(
            App.lastKnownLocation.distanceTo((first as Center).location),
            App.lastKnownLocation.distanceTo((second as Center).location)
        )
    }
}
