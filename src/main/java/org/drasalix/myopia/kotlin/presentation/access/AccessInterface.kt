/*
 * Declares fragment placement for a host. Omitting the tag passes null, which AccessActivityChild
 * ignores.
 */
package org.drasalix.myopia.kotlin.presentation.access

import androidx.fragment.app.Fragment

interface AccessInterface {

    fun loadFragment(fragment: Fragment, tag: String? = null)
}
