package org.drasalix.myopia.kotlin.domain.repository

/**
 * AcceptRecalibration
 * Callback after Accept Recalibration
 */
internal object AcceptRecalibrationCallback : (String) -> Unit {
    /**
     * Empty body: the response String is discarded and nothing is parsed.
     */
    override fun invoke(response: String) {
    }
}
