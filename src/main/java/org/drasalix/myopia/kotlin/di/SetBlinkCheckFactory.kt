package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.profile.SetBlinkCheck

/**
 * Factory scope: each request builds a new SetBlinkCheck instance.
 */
inline fun Module.setBlinkCheck() = factory {
    val userRepository = get<UserRepository>()
    SetBlinkCheck(userRepository)
}
