package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.GetBlinkChecks

/**
 * Each request gets a new GetBlinkChecks, and UserRepository must be bound.
 */
inline fun Module.getBlinkChecks() = factory {
    val userRepository = get<UserRepository>()
    GetBlinkChecks(userRepository)
}
