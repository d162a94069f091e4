/*
 * The closed set of states the access screen reacts to. Results that carry data, such as a
 * session, terms or a professional configuration, are classes. Signals without data, such as a
 * loaded child profile, navigation to the access fragment or an update prompt, are singleton
 * objects.
 */
package org.drasalix.myopia.kotlin.presentation.access

import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.Terms
import org.drasalix.myopia.kotlin.domain.models.UserAccount

sealed class AccessScreenState {
    class UserSessionObtained(val userAccount: UserAccount, val shouldHandleUser: Boolean) :
        AccessScreenState()

    class ShowTerms(val terms: Terms) : AccessScreenState()

    object ChildProfileLoaded : AccessScreenState()

    class ShowConfiguration(val userConfiguration: ProfessionalConfiguration) : AccessScreenState()

    object NavigateToAccessFragment : AccessScreenState()

    object OptionalUpdate : AccessScreenState()

    object RequiredUpdate : AccessScreenState()
}
