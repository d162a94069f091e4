/*
 * Lists every state the center screens can be put into, as subclasses of one sealed class, so a
 * when over CenterScreenState can cover every case without an else branch. Most variants carry the
 * data behind them, such as a center, appointments or open schedule slots. They are plain classes,
 * not data classes, so two instances with equal payloads still compare unequal.
 */
package org.drasalix.myopia.kotlin.presentation.centers

import android.location.Location
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.CenterServiceAvailability
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class CenterScreenState {
        /**
         * The flag lets one state serve both kinds of search; the benefits variant carries the
         * Location itself instead.
         */
        class ShowSearchResults(val centerList: List<Center>, val isLocationSearch:Boolean): CenterScreenState()
        class OnCenterDisconnected(val center: Center): CenterScreenState()
        class OnCenterConnected(val center: Center): CenterScreenState()
        class OnGetCenterSuccess(val center: Center): CenterScreenState()
        class OnSession(val userAccount: UserAccount): CenterScreenState()
        class ShowSearchResultsBenefits(val centerList: List<Center>, val location: Location): CenterScreenState()
        class OnAvailableScheduleObtained(val schedule: List<CenterServiceAvailability>): CenterScreenState()
        class OnAppointmentsObtained(val appointments: List<Appointment>): CenterScreenState()
        class OnCenterServicesObtained(val services: List<String>): CenterScreenState()
        class OnAppointmentCreated(val appointment: Appointment): CenterScreenState()
        class OnAppointmentEdited(val appointment: Appointment): CenterScreenState()
        class OnAppointmentDeleted(val appointment: Appointment): CenterScreenState()
        /**
         * An object with no payload, so one shared instance signals every finished review.
         */
        object OnAppointmentReviewed: CenterScreenState()
    }
