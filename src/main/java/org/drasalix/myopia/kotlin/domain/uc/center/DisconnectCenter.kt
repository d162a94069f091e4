/*
 * Asks the repository to unlink a center from an account's profile. Only if that succeeds does it
 * remove the center from the locally stored list and return it. Failures pass through unchanged
 * without touching local state.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class DisconnectCenter(private val centerRepository: CenterRepository, private val mSharedPreferencesManager: ServerSharedPreferencesManager) : UseCase<Center, DisconnectCenter.Params>() {
    suspend override fun run(params: Params): Either<Failure, Center> =
            centerRepository.disconnectCenter(params.accountCode, params.profileCode, params.center.code).run {
                if (this is Either.Left) this
                else {
                    // Removing the center locally only after the remote call succeeds keeps the
                    // list from dropping a center the server still links.
                    mSharedPreferencesManager.removeCenterFromList(params.center)
                    right(params.center)
                }
            }


    class Params(val accountCode: Int, val profileCode: Int, val center: Center)
}
