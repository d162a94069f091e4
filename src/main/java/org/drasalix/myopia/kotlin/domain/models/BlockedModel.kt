/*
 * Base for models with a mutable isConnectedWithUser flag, initially false.
 */
package org.drasalix.myopia.kotlin.domain.models

abstract class BlockedModel {
    var isConnectedWithUser: Boolean = false
}
