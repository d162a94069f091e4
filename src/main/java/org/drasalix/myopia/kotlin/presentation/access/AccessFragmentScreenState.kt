/*
 * The two states the access fragment can render: one carries the user's account and the other
 * carries terms to display.
 */
package org.drasalix.myopia.kotlin.presentation.access

import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class AccessFragmentScreenState {
    class ShowUser(val userAccount: UserAccount) : AccessFragmentScreenState()
    class ShowTerms(val terms: Terms) : AccessFragmentScreenState()
}
