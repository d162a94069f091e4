package org.drasalix.myopia.kotlin.domain.uc

import org.drasalix.myopia.kotlin.core.Failure

/**
 * A use case whose result is awaited by the caller's own coroutine.
 */
abstract class UseCaseSync<out Type, in Params> {

    abstract suspend fun run(params: Params): Either<Failure, Type>

    suspend fun execute(params: Params): Either<Failure, Type> = run(params)
}
