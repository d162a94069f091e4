package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.DeleteAppointment

/**
 * Each request gets a new DeleteAppointment, and CenterRepository must be bound.
 */
inline fun Module.deleteAppointment() = factory {
    val centerRepository = get<CenterRepository>()
    DeleteAppointment(centerRepository)
}
