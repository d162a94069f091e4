/*
 * Acts as a Glide target: once a center's bitmap has loaded, it adds a marker at the center's
 * location with that bitmap as its icon inside a gray border, and records the marker in the
 * fragment's search result list. The snippet holds the center code as text, which
 * MarkerClickListener parses back to find the tapped center, so codes must round-trip through
 * toString and toInt.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.core.extensions.createBitmapWithBorder
import org.drasalix.myopia.kotlin.domain.models.Center

class SearchResultMarkerTarget(
    private val map: GoogleMap,
    private val center: Center,
    private val centers: List<Center>,
    private val fragment: CenterDirectoryFragment
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        val marker = map.addMarker(
            MarkerOptions()
                .position(LatLng(center.location.latitude, center.location.longitude))
                .snippet(center.code.toString())
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                        resource.createBitmapWithBorder(
                            2 * fragment.dp,
                            fragment.resources.getColor(R.color.gray, null)
                        )
                    )
                )
        )
        // addMarker may return null, and searchResultsMarkers may be null; in either case the
        // marker is not tracked.
        marker?.let { fragment.searchResultsMarkers?.add(it) }
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
