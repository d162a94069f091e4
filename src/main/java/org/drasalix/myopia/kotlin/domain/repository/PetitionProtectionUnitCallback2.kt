/*
 * Receives Unit and does nothing with it, so invoking it has no effect.
 */
package org.drasalix.myopia.kotlin.domain.repository

import kotlin.Unit

/**
 * Petition protection callback
 */
internal object PetitionProtectionUnitCallback2 : (Unit) -> Unit {
    override fun invoke (response: Unit) {
    }
}
