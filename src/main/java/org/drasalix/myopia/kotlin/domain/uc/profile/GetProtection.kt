/*
 * Maps the protection id of the current profile, held in the server preferences manager, to one of
 * four ProtectionType values and returns it as Right.
 */
package org.drasalix.myopia.kotlin.domain.uc.profile

import kotlinx.coroutines.CoroutineScope
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.uc.Either
import org.drasalix.myopia.kotlin.domain.uc.UseCase

class GetProtection
    (private val sharedPreferencesManager: ServerSharedPreferencesManager) :
    UseCase<ProtectionType, Unit>() {

    override suspend fun run(params: Unit): Either<Failure, ProtectionType> {
        // The safe-call chain gives null when there is no current profile, no protection or no id.
        val typeProtection: Long? = sharedPreferencesManager.currentProfile?.protection?.id
        // Each branch compares the id with one ProtectionType code; a value matching none of the
        // four falls to Left(NullResult).
        return when (typeProtection) {
            ProtectionType.FULL.code -> Either.Right(
                ProtectionType.FULL
            )
            ProtectionType.NONE.code -> Either.Right(
                ProtectionType.NONE
            )
            ProtectionType.TIME.code -> Either.Right(
                ProtectionType.TIME
            )
            ProtectionType.SILENT.code -> Either.Right(
                ProtectionType.SILENT
            )
            else -> Either.Left(Failure.NullResult())
        }
    }
}
