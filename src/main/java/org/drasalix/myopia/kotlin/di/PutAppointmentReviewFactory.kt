package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentReview

/**
 * Factory scope: each request builds a new PutAppointmentReview instance.
 */
inline fun Module.putAppointmentReview() = factory {
    val centerRepository = get<CenterRepository>()
    PutAppointmentReview(centerRepository)
}
