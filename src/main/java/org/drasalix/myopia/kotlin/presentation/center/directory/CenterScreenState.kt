/*
 * Lists the results the center directory screen can receive: search results, with or without
 * coordinates, a loaded center, connect and disconnect events, and a user session.
 */
package org.drasalix.myopia.kotlin.presentation.center.directory

import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class CenterScreenState {
    class ShowSearchResults(val centerList: List<Center>, val isLocationSearch: Boolean): CenterScreenState()
    /**
     * Also carries the searched latitude and longitude as strings beside the results.
     */
    class ShowSearchResultsBenefits(
        val centerList: List<Center>,
        val isLocationSearch: Boolean,
        val lat: String, val lng: String
    ): CenterScreenState()
    class OnCenterObtained(val center: Center): CenterScreenState()
    class OnCenterConnected(val center: Center): CenterScreenState()
    class OnCenterDisconnected(val center: Center): CenterScreenState()
    class OnSession(val userAccount: UserAccount): CenterScreenState()
}
