/*
 * Receives a String response and ignores it, so it has no effect.
 */
package org.drasalix.myopia.kotlin.domain.repository

/**
 * PostRefraction  Callback
 */
internal object PostRefractionCallback  : (String) -> Unit {
    override fun invoke(response: String) {
    }
}
