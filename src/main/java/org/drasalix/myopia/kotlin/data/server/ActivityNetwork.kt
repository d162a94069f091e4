/*
 * Two no-argument, no-result callbacks an implementer supplies for connection and disconnection
 * events.
 */
package org.drasalix.myopia.kotlin.data.server

interface ActivityNetwork {
    fun isConnected()
    fun isDisconnected()
}
