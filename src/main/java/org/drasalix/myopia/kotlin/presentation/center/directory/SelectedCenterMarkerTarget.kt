/*
 * Acts as a Glide target: once a center's bitmap has loaded, it places a marker at the center's
 * location with the bitmap inside a primary-colour border and stores it as the fragment's current
 * item marker. It matches SearchResultMarkerTarget except for the border colour and where the
 * marker is kept, and it also sets the center code as the snippet.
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

class SelectedCenterMarkerTarget(
    private val map: GoogleMap,
    private val fragment: CenterDirectoryFragment,
    private val center: Center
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
                            fragment.resources.getColor(R.color.primary, null)
                        )
                    )
                )
        )
        // Overwrites the fragment's currentItemMarker reference, and sets it to null if addMarker
        // returned null; any earlier marker stays on the map.
        fragment.currentItemMarker = marker
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
