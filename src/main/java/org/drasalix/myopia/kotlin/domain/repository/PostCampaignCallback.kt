/*
 * Takes a Unit value and ignores it, so a call performs no work.
 */
package org.drasalix.myopia.kotlin.domain.repository

import kotlin.Unit

/**
 * Post campaign callback
 */
internal object PostCampaignCallback  : (Unit) -> Unit {
    override fun invoke(response: Unit) {
    }
}
