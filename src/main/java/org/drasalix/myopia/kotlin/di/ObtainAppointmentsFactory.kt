package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainAppointments

/**
 * Each request gets a new instance, and CenterRepository must be bound.
 */
inline fun Module.obtainAppointments() = factory {
    val centerPreferencesRepository = get<CenterRepository>()
    ObtainAppointments(centerPreferencesRepository)
}
