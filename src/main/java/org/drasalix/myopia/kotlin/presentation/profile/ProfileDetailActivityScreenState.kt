/*
 * Holds the render state the profile detail screen receives once logout succeeds.
 */
package org.drasalix.myopia.kotlin.presentation.profile

sealed class ProfileDetailActivityScreenState {
    /**
     * Carries values read before logout; absent account or parent data arrive as 0 or an empty
     * secret.
     */
    class LogoutSuccessful(
        val userCode: Int,
        val userSecret: String,
        val profileId: Int,
        val accountId: Int,
        val deviceId: Int,
        val supervisorId: Int
    ) : ProfileDetailActivityScreenState()

}
