/*
 * Lists every result a blink-check screen can receive: three classes carry lists of
 * MeasurementStreamExtra loaded from the server, and two objects signal upload success or failure,
 * so a when over them needs no else branch.
 */
package org.drasalix.myopia.kotlin.presentation.eyecheck

import org.drasalix.myopia.kotlin.data.MeasurementStreamExtra

sealed class BlinkCheckScreenState {
    class OnHomeAloneAcuityLoadedFromServer(
        val visualAcuityList: List<MeasurementStreamExtra>) : BlinkCheckScreenState()
    class OnClinicalBlinkStreamLoadedFromServer(
        val refractionList: List<MeasurementStreamExtra>) : BlinkCheckScreenState()
    class OnDoctorAcuityLoadedFromServer(
        val visualAcuityList: List<MeasurementStreamExtra>) : BlinkCheckScreenState()
    object OnResultsUploadSuccess : BlinkCheckScreenState()
    object OnResultsUploadError : BlinkCheckScreenState()
}
