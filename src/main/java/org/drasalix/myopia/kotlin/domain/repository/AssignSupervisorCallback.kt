/*
 * Takes a String response and ignores it, so invoking it has no effect.
 */
package org.drasalix.myopia.kotlin.domain.repository

/**
 * AssignSupervisor Callback
 */
internal object AssignSupervisorCallback : (String) -> Unit {
    override fun invoke (response: String) {
    }
}
