/*
 * Declares the repository contract for getting a token, getting a login response and a token cache
 * call, each returning an Either of Failure or result. The Network implementation checks
 * NetworkHandler.isConnected first and returns Failure.NetworkConnection when offline. Otherwise
 * it hands the inherited request helper three things: the ApiService call, a lambda that maps the
 * raw response through ServerResponseMapper, and an empty string.
 */
package org.drasalix.myopia.kotlin.domain.repository

import org.drasalix.myopia.kotlin.core.BaseRepository
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.data.server.ApiService
import org.drasalix.myopia.kotlin.data.server.EntityApprenderLogin
import org.drasalix.myopia.kotlin.data.server.EntityApprenderToken
import org.drasalix.myopia.kotlin.data.server.NetworkHandler
import org.drasalix.myopia.kotlin.data.server.ServerResponseMapper
import org.drasalix.myopia.kotlin.domain.models.ApprenderLogin
import org.drasalix.myopia.kotlin.domain.models.ApprenderToken
import org.drasalix.myopia.kotlin.domain.uc.Either

interface CoreRepository {

    fun getToken(code: String, state: String): Either<Failure, ApprenderToken>
    fun getLoginResponse(state: String): Either<Failure, ApprenderLogin>
    fun setTokenCache(code: String, state: String): Either<Failure, Unit>

    class Network(val networkHandler: NetworkHandler,
                  val service: ApiService,
                  val serverMapper: ServerResponseMapper) : BaseRepository(), CoreRepository {

        override fun getToken(code: String, state: String): Either<Failure, ApprenderToken> {
            // The service call is built only inside the connected branch, so nothing is sent when
            // offline.
            return when (networkHandler.isConnected) {
                // A parse failure gives null, which request turns into a ServerException Left.
                true -> request(service.getToken(code, state), {
                    (serverMapper.parseCoreApprenderTokenResponse(it)
                        .let { json: Either<Failure, EntityApprenderToken> ->
                            when (json) {
                                is Either.Right -> json.b.toDomain()
                                else -> null
                            }
                        })
                }, String.empty())
                else -> Either.Left(Failure.NetworkConnection)
            }
        }

        override fun getLoginResponse(state: String): Either<Failure, ApprenderLogin> {
            // Unlike getToken, a parse failure here gives a non-null empty model rather than null.
            return when (networkHandler.isConnected) {
                // An unparseable login response becomes ApprenderLogin.empty(), which
                // GetLoginResponse reports as a NullResult failure.
                true -> request(service.getLoginResponse(state = state), {
                    (serverMapper.parseCoreApprenderLoginResponse(it)
                        .let { json: Either<Failure, EntityApprenderLogin> ->
                            when (json) {
                                is Either.Right -> json.b.toDomain()
                                else -> ApprenderLogin.empty()
                            }
                        })
                }, String.empty())

                else -> Either.Left(Failure.NetworkConnection)
            }
        }

        override fun setTokenCache(code: String, state: String): Either<Failure, Unit> {
            return when (networkHandler.isConnected) {
                // Reuses the getToken endpoint with an extra third argument. The empty lambda
                // returns Unit, so no response data is mapped into the result.
                true -> request(service.getToken(code, state, "CLIENT_SECRET_PLACEHOLDER"), {
                }, String.empty())

                else -> Either.Left(Failure.NetworkConnection)
            }
        }
    }
}
