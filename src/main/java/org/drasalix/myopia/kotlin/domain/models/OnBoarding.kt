/*
 * One onboarding entry: position, title, and a CharSequence description.
 */
package org.drasalix.myopia.kotlin.domain.models

data class OnBoarding(val position: Int, val title: String, val description: CharSequence)
