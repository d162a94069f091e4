/*
 * Closed set of protection levels to render: none, time or full.
 */
package org.drasalix.myopia.kotlin.presentation.home

sealed class ChildProtectionState {
    object RenderProtectionNone : ChildProtectionState()
    object RenderProtectionTime : ChildProtectionState()
    object RenderProtectionFull : ChildProtectionState()
}
