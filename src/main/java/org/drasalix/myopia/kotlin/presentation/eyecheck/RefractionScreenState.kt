/*
 * Outcomes the eye-check view model renders: load results carry the fetched Refraction list, while
 * upload success and failure carry no data and so are singletons.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import org.drasalix.myopia.kotlin.domain.models.Refraction

sealed class RefractionScreenState {
    class OnHomeAloneRefractionsLoadedFromServer(val refractionList: List<Refraction>) : RefractionScreenState()
    class OnReadingGlassesRefractionsLoadedFromServer(val refractionList: List<Refraction>) : RefractionScreenState()
    class OnClinicalRefractionLoadedFromServer(val refractionList: List<Refraction>) : RefractionScreenState()
    /**
     * Holds its list as result, not refractionList.
     */
    class OnDoctorRefractionsLoadedFromServer(val result: List<Refraction>) : RefractionScreenState()
    object OnRefractionUploadedToServer : RefractionScreenState()
    object UploadedRefractionError : RefractionScreenState()
}
