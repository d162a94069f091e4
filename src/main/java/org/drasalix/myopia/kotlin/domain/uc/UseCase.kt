package org.drasalix.myopia.kotlin.domain.uc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.drasalix.myopia.kotlin.core.Failure

/**
 * A use case runs on the IO dispatcher and hands its result to onResult on the main thread, where
 * view models may set LiveData values.
 */
abstract class UseCase<out Type, in Params> {

    abstract suspend fun run(params: Params): Either<Failure, Type>

    fun execute(onResult: (Either<Failure, Type>) -> Unit, params: Params, scope: CoroutineScope) {
        val job = scope.async(Dispatchers.IO) { run(params) }
        scope.launch(Dispatchers.Main) { onResult(job.await()) }
    }

    fun execute(runContext: CoroutineScope, param: Params, onResult: (Either<Failure, Type>) -> Unit = {}) =
        execute(onResult, param, runContext)
}
