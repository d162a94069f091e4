/*
 * Links a center to an account's profile through the repository and, only when that call succeeds,
 * adds the center to the locally stored center list and returns it. A repository failure is passed
 * through unchanged and leaves the local list untouched.
 */
package org.drasalix.myopia.kotlin.domain.uc.center

import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.repository.CenterRepository
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class AddCenter(private val centerRepository: CenterRepository, private val mSharedPreferencesManager: ServerSharedPreferencesManager) : UseCase<Center, AddCenter.Params>() {
    suspend override fun run(params: Params): Either<Failure, Center> =
            centerRepository.addCenterToAccount(params.accountCode, params.profileCode, params.center.code).run {
                if (this is Either.Left) this
                else {
                    // This runs only after the remote link succeeds, so the local list grows only
                    // by centers the server accepted.
                    mSharedPreferencesManager.addCenterToList(params.center)
                    right(params.center)
                }
            }



    class Params(val accountCode: Int, val profileCode: Int, val center: Center)
}
