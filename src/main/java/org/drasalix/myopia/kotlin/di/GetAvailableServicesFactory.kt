package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableServices

/**
 * Factory scope: every request builds a new instance over the bound CenterRepository.
 */
inline fun Module.getAvailableServices() = factory {
    val centerPreferencesRepository = get<CenterRepository>()
    GetAvailableServices(centerPreferencesRepository)
}
