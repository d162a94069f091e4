/*
 * Launch settings read by AccessActivityChild.newInstance, defaulting to false, false and null.
 */
package org.drasalix.myopia.kotlin.presentation.access

class AccessActivityChildOptions(
    val resetProfile: Boolean = false,
    val clearActivity: Boolean = false,
    val stringData: String? = null
)
