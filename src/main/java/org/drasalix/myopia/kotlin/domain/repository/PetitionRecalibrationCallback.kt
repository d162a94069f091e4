/*
 * Accepts a String response and drops it, with an empty invoke body.
 */
package org.drasalix.myopia.kotlin.domain.repository

/**
 * PetitionRecalibration
 */
internal object PetitionRecalibrationCallback : (String) -> Unit {
    override fun invoke(response: String) {
    }
}
