/*
 * On a marker tap, finds the search result whose code equals the marker's snippet parsed as an
 * integer and asks the fragment's view model to load that center.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MarkerClickListener(
    private val map: GoogleMap,
    private val fragment: CenterDirectoryFragment
) : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        return if (fragment.searchResultsCenters != null) {
            val targetCenter = fragment.searchResultsCenters?.firstOrNull {
                marker?.let { marker ->
                    marker.snippet?.let { markerSnippet ->
                        it.code == markerSnippet.toInt()
                    }
                } ?: kotlin.run {
                    false
                }
            }
            targetCenter?.let { center ->
                fragment.mViewModel.getCenter(center.code)
            }
            // Both branches return true, which consumes the tap, so the map's default marker
            // behaviour never runs.
            true
        } else {
            true
        }
    }
}
