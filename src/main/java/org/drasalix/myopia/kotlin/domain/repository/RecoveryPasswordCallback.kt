/*
 * Takes a Unit argument and ignores it, leaving invoke with no work.
 */
package org.drasalix.myopia.kotlin.domain.repository

import kotlin.Unit

internal object RecoveryPasswordCallback : (Unit) -> Unit{
    override fun invoke(response: Unit) {
    }
}
