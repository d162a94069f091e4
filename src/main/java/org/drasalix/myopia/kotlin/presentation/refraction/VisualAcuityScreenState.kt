/*
 * Lists the states the visual acuity view model can render: three wrap Refraction lists loaded
 * from the server, and two objects mark a finished upload as success or error.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.kotlin.domain.models.Refraction

sealed class VisualAcuityScreenState {
    class OnHomeAloneAcuityLoadedFromServer(val visualAcuityList: List<Refraction>) :
        VisualAcuityScreenState()

    class OnClinicalRefractionLoadedFromServer(val refractionList: List<Refraction>) :
        VisualAcuityScreenState()

    class OnDoctorAcuityLoadedFromServer(
        val visualAcuityList: List<Refraction>
    ) : VisualAcuityScreenState()

    object OnResultsUploadSuccess : VisualAcuityScreenState()
    object OnResultsUploadError : VisualAcuityScreenState()
}
