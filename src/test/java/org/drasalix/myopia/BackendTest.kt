package org.drasalix.myopia

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.repository.UserRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendTest {

    @Test
    fun signUpAndLogInReachTheBackendAndComeBackParsed() {
        val repository = GlobalContext.get().koin.get<UserRepository>()
        assertEquals(Either.Right(Unit), repository.signup("Eva", "Lopez", "eva@example.org", "ES"))

        val password = LocalBackend.server.password("eva@example.org")
        val account = (repository.signin("eva@example.org", password) as Either.Right).b
        assertEquals("Eva", account.firstname)
        assertEquals("eva@example.org", account.email)

        val wrong = repository.signin("eva@example.org", "not-the-password") as Either.Left
        assertEquals(401, (wrong.a as Failure.ServerErrorCode).code)
    }

    @Test
    fun everyDefinitionOfTheStartedModulesResolves() {
        val scope = GlobalContext.get().koin.rootScope
        scope.beanRegistry.getAllDefinitions().forEach { scope.get<Any>(it.primaryType, it.qualifier, null) }
    }
}
