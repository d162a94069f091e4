/*
 * Builds an ActivityCentersViewModel for Koin from seven appointment and service use cases, all
 * resolved from the passed scope before the constructor runs. The object has the Function2<Scope,
 * DefinitionParameters, T> shape of a Koin definition, so the scope it is given decides where each
 * use case comes from.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.center.CreateAppointment
import org.drasalix.myopia.kotlin.domain.uc.center.DeleteAppointment
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableAppointmentHours
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableServices
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainAppointments
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentEdit
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentReview
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCentersViewModel

object ActivityCentersViewModelDefinition : Function2<Scope, DefinitionParameters, ActivityCentersViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ActivityCentersViewModel {
        // Each scope.get() takes the type to look up from the declared variable type, so that
        // annotation selects the binding. If a type has no definition in the scope, Koin fails
        // here and no view model is built.
        val getAvailableAppointmentHours: GetAvailableAppointmentHours = scope.get()
        val createAppointment: CreateAppointment = scope.get()
        val putAppointmentReview: PutAppointmentReview = scope.get()
        val obtainAppointments: ObtainAppointments = scope.get()
        val getAvailableServices: GetAvailableServices = scope.get()
        val putAppointmentEdit: PutAppointmentEdit = scope.get()
        val deleteAppointmentCase: DeleteAppointment = scope.get()


        // The arguments are positional and follow the constructor's order, with
        // deleteAppointmentCase last.
        return ActivityCentersViewModel(
            getAvailableAppointmentHours,
            createAppointment,
            putAppointmentReview,
            obtainAppointments,
            getAvailableServices,
            putAppointmentEdit,
            deleteAppointmentCase
        )
    }
}
