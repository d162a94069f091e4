/*
 * Lists what the visual acuity screen can render: three load outcomes, each carrying a Refraction
 * list, and two upload outcomes with no payload.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import org.drasalix.myopia.kotlin.domain.models.Refraction

sealed class VisualAcuityScreenState {
    class OnHomeAloneAcuityLoadedFromServer(val visualAcuityList: List<Refraction>) :
        VisualAcuityScreenState()

    class OnClinicalRefractionLoadedFromServer(val refractionList: List<Refraction>) :
        VisualAcuityScreenState()

    class OnDoctorAcuityLoadedFromServer(val visualAcuityList: List<Refraction>) :
        VisualAcuityScreenState()

    /**
     * Emitted only after every refraction in a batch uploads successfully.
     */
    object OnResultsUploadSuccess : VisualAcuityScreenState()
    object OnResultsUploadError : VisualAcuityScreenState()
}
