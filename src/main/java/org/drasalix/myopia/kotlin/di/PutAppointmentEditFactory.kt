package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentEdit

/**
 * Factory scope: each request builds a new PutAppointmentEdit instance.
 */
inline fun Module.putAppointmentEdit() = factory {
    val centerRepository = get<CenterRepository>()
    PutAppointmentEdit(centerRepository)
}
