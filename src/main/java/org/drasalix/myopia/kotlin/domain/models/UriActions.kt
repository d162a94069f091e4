/*
 * Pairs each action constant with its fixed string form, stored in action.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class UriActions(val action: String) {
    ADD_PROFILE("add_profile")
}
