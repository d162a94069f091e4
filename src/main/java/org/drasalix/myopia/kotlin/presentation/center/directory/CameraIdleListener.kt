/*
 * Reacts when the map camera stops moving: in fragment modes 0, 3 or 4 it compares the camera
 * target with the fragment's last marker location and may ask the fragment's view model for a new
 * search around the target.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import android.location.Location
import com.google.android.gms.maps.GoogleMap

class CameraIdleListener(
    private val map: GoogleMap,
    private val fragment: CenterDirectoryFragment
) : GoogleMap.OnCameraIdleListener {

    override fun onCameraIdle() {
        if (fragment.mode == 0
            ||
            fragment.mode == 3
            ||
            fragment.mode == 4
        ) {
            val location = Location("drasaLixLocation")
            location.longitude = map.cameraPosition.target.longitude
            location.latitude = map.cameraPosition.target.latitude

            // distanceTo returns metres, so a new search starts only once the target is more than
            // 25 km from lastMarkersLocation; smaller pans trigger no search.
            if (location.distanceTo(fragment.lastMarkersLocation) > 25000) {
                fragment.mViewModel.search(
                    null,
                    location.latitude.toString(),
                    location.longitude.toString(),
                    50,
                    fragment.thisFragmentProfile
                )
            }
        }
    }
}
