package org.drasalix.myopia.kotlin.di

import org.koin.core.module.Module
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.user.RecoverPassword

/**
 * Each request gets a new RecoverPassword, and UserRepository must be bound.
 */
inline fun Module.recoverPassword() = factory {
    val userRepository = get<UserRepository>()
    RecoverPassword(userRepository)
}
