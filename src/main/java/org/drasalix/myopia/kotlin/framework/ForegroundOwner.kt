package org.drasalix.myopia.kotlin.framework

/**
 * Lifecycle callbacks plus a check of whether a pending response is still accepted.
 */
interface ForegroundOwner {
    fun isOnRange(): Boolean
    fun onMoveToBackground()
    fun onMoveToForeground()
}
