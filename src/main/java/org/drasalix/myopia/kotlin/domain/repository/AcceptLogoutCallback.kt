package org.drasalix.myopia.kotlin.domain.repository

/**
 * AcceptLogout
 * response is ignored
 */
internal object AcceptLogoutCallback  : (String) -> Unit {
    /**
     * Stateless object, so one shared instance can serve every caller.
     */
    override fun invoke(response: String) {
    }
}
