/*
 * Drives the centers screen's appointment flows. Each public method hands a request to one
 * injected use case, runs it in a scope tied to this view model, and routes the result through
 * either to the inherited handleFailure or to a matching private handler. Success handlers write
 * to Logcat, record an analytics event when App.firebaseAnalytics is set, and publish a
 * CenterScreenState wrapped in ScreenState.Render through the single state LiveData. Create, edit
 * and review first publish ScreenState.Loading. The other requests leave the previous state in
 * place until a result arrives. Clearing the view model cancels the shared job.
 */
package org.drasalix.myopia.kotlin.presentation.centers

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.BaseViewModel
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.domain.models.Appointment
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.CenterServiceAvailability
import org.drasalix.myopia.kotlin.domain.uc.center.CreateAppointment
import org.drasalix.myopia.kotlin.domain.uc.center.DeleteAppointment
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableAppointmentHours
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableServices
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainAppointments
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentEdit
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentReview
import java.util.Calendar

class ActivityCentersViewModel(
    private val getAvailableAppointmentHours: GetAvailableAppointmentHours,
    private val createAppointment: CreateAppointment,
    private val putAppointmentReview: PutAppointmentReview,
    private val obtainAppointments: ObtainAppointments,
    private val getAvailableServices: GetAvailableServices,
    private val putAppointmentEdit: PutAppointmentEdit,
    private val deleteAppointment: DeleteAppointment)
    : BaseViewModel() {
    private val vmTAG = "ActivityCentersVM"
    /**
     * One stream carries every outcome, so each new result replaces the earlier one. An observer
     * that is inactive while several results arrive sees only the latest value.
     */
    private val _state = MutableLiveData<ScreenState<CenterScreenState>>()
    val state: LiveData<ScreenState<CenterScreenState>>
        get() = _state

    /**
     * Parent of coroutineScope. It is cancelled in onCleared and never replaced, so any request
     * made after clearing starts in an already cancelled scope.
     */
    private var job : CompletableJob = Job()
    /**
     * Work runs on Dispatchers.IO. The handlers assign _state.value, which LiveData only permits
     * on the main thread, so the callbacks passed to execute must be delivered there.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Posts Loading before starting so the screen can reflect the pending call. On success,
     * handleAppointmentCreated replaces it with OnAppointmentCreated. On failure, handleFailure
     * takes over.
     */
    fun createAppointment(appointment : Appointment){
        _state.value = ScreenState.Loading
        createAppointment.execute({
            it.either(::handleFailure, ::handleAppointmentCreated)
        }, CreateAppointment.Params(appointment), coroutineScope)
    }
    private fun handleAppointmentCreated(appointment : Appointment){
        Log.i(vmTAG, "Appointment created")
        // If analytics is not set up, the run block is skipped and only the log line and state
        // change happen. The event uses the appointment returned by the use case, not the one
        // passed in.
        App.firebaseAnalytics?.run {
            val params = Bundle()
            params.putString("center_name", appointment.center.name)
            params.putInt("center_id", appointment.center.code)
            params.putString("center_type", appointment.center.getStringType())
            this.logEvent("appointment_center_completed", params)
        }
        _state.value = ScreenState.Render(CenterScreenState.OnAppointmentCreated(appointment))
    }

    fun putAppointmentEdit(appointment : Appointment){
        _state.value = ScreenState.Loading
        putAppointmentEdit.execute({
            it.either(::handleFailure, ::handleAppointmentEdited)
        }, PutAppointmentEdit.Params(appointment), coroutineScope)
    }
    private fun handleAppointmentEdited(appointment : Appointment){
        Log.i(vmTAG, "Appointment edited")
        App.firebaseAnalytics?.run {
            val params = Bundle()
            params.putString("center_name", appointment.center.name)
            params.putInt("center_id", appointment.center.code)
            params.putString("center_type", appointment.center.getStringType())
            this.logEvent("appointment_edited", params)
        }
        _state.value = ScreenState.Render(CenterScreenState.OnAppointmentEdited(appointment))
    }

    /**
     * The appointment is identified only by its code. The success value handed to
     * handleAppointmentReviewed is an Int, which is logged as the rating.
     */
    fun putAppointmentReview(appointmentCode: Int, reviewComment: String, rating: Int){
        _state.value = ScreenState.Loading
        putAppointmentReview.execute({
            it.either(::handleFailure, ::handleAppointmentReviewed)
        }, PutAppointmentReview.Params(appointmentCode, reviewComment, rating), coroutineScope)
    }
    private fun handleAppointmentReviewed(rating : Int){
        Log.i(vmTAG, "Appointment reviewed")
        App.firebaseAnalytics?.run {
            val params = Bundle()
            params.putInt("rating", rating)
            this.logEvent("appointment_reviewed", params)
        }
        _state.value = ScreenState.Render(CenterScreenState.OnAppointmentReviewed)
    }

    /**
     * Only the center code, the service and the two formatted date strings reach the use case.
     * Both Calendars are read through their time and formatted with
     * Localization.DATE_SHORT_DASHES. No Loading state is posted for this request.
     */
    fun requestOpeningDaysForService(center: Center, service: String, start: Calendar, end: Calendar) {
        getAvailableAppointmentHours.execute(
            {it.either(::handleFailure, ::handleAvailableSchedule)},
            GetAvailableAppointmentHours.Params(center.code, service,
                Localization.DATE_SHORT_DASHES.format(start.time),
                    Localization.DATE_SHORT_DASHES.format(end.time)),
            coroutineScope )
    }
    /**
     * The analytics event carries no parameters. The hours list is passed on unchanged, including
     * when it is empty.
     */
    private fun handleAvailableSchedule(hours : List<CenterServiceAvailability>){
        App.firebaseAnalytics?.run {
            this.logEvent("appointment_schedule_obtained", Bundle())
        }
        Log.i(vmTAG, "Available Hours obtained")
        _state.value = ScreenState.Render(CenterScreenState.OnAvailableScheduleObtained(hours))
    }

    /**
     * No Loading state is posted, so the screen keeps its current content until
     * OnAppointmentDeleted or a failure arrives.
     */
    fun deleteAppointment(appointment : Appointment){
        deleteAppointment.execute({
                    it.either(::handleFailure, ::handleAppointmentDeleted)
                }, DeleteAppointment.Params(appointment), coroutineScope)
    }
    private fun handleAppointmentDeleted(appointment : Appointment){
        Log.i(vmTAG, "Appointment deleted")
        App.firebaseAnalytics?.run {
            val params = Bundle()
            params.putString("center_name", appointment.center.name)
            params.putInt("center_id", appointment.center.code)
            params.putString("center_type", appointment.center.getStringType())
            this.logEvent("appointment_deleted", params)
        }
        _state.value = ScreenState.Render(CenterScreenState.OnAppointmentDeleted(appointment))
    }

    /**
     * Loads the appointments for one profile code. The result replaces state with
     * OnAppointmentsObtained even when the list is empty.
     */
    fun getAppointments(profileCode: Int){
        obtainAppointments.execute({
            it.either(::handleFailure, ::handleAppointments)
        }, ObtainAppointments.Params(profileCode), coroutineScope)
    }
    /**
     * Unlike the create, edit and delete handlers, this one publishes state before logging the
     * analytics event.
     */
    private fun handleAppointments(appointments : List<Appointment>){
        _state.value = ScreenState.Render(CenterScreenState.OnAppointmentsObtained(appointments))
        App.firebaseAnalytics?.run {
            this.logEvent("appointment_list_obtained", Bundle())
        }
    }

    /**
     * Asks for the service names of one center. The outcome arrives as OnCenterServicesObtained, a
     * list of plain strings.
     */
    fun getAvailableServices(centerCode : Int){
        getAvailableServices.execute({
            it.either(::handleFailure, ::handleAvailableServices) }, GetAvailableServices.Params(centerCode) ,coroutineScope)
    }
    private fun handleAvailableServices(services : List<String>){
        _state.value = ScreenState.Render(CenterScreenState.OnCenterServicesObtained(services))
        App.firebaseAnalytics?.run {
            this.logEvent("appointment_services_obtained", Bundle())
        }
    }

    /**
     * super.onCleared runs first. Cancelling the job then cancels the coroutines started in
     * coroutineScope, so pending requests stop with this view model.
     */
    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

}
