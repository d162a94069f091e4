/*
 * Groups three launch settings, defaulting to false, false and null.
 */
package org.drasalix.myopia.kotlin.presentation.access

class AccessActivityOptions(
    val resetProfile: Boolean = false,
    val clearActivity: Boolean = false,
    val stringData: String? = null
)
