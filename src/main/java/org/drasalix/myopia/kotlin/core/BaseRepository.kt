package org.drasalix.myopia.kotlin.core

import org.drasalix.myopia.kotlin.domain.uc.Either
import retrofit2.Call

abstract class BaseRepository  {


     /**
      * execute() blocks, so call this off the main thread. A null body is replaced by default
      * before transform. A non-2xx response gives ServerErrorCode. Anything thrown, including by
      * transform, gives ServerException, and so does a null result of transform.
      */
     fun <T, R> request(call: Call<T>, transform: (T) -> R?, default: T): Either<Failure, R> {

        return try {
            val response = call.execute()

            when (response.isSuccessful) {
                true -> Either.Right(transform(response.body() ?: default)!!)
                false -> Either.Left(Failure.ServerErrorCode(response.code()))
            }
        } catch (exception: Throwable) {
            Either.Left(Failure.ServerException(exception))
        }
    }

}
