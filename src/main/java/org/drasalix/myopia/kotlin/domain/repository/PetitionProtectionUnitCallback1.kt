/*
 * Takes a Unit argument and ignores it, leaving nothing to happen when it is invoked.
 */
package org.drasalix.myopia.kotlin.domain.repository

import kotlin.Unit

/**
 * Petition protection callback
 */
internal object PetitionProtectionUnitCallback1 : (Unit) -> Unit {
    override fun invoke (response : Unit) {
    }
}
