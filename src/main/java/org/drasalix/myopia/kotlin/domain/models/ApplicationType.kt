/*
 * Enumerates four application kinds, the last of which is NOT_DEFINED.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class ApplicationType {
    CHILD,
    YOUNG,
    PARENT,
    NOT_DEFINED;
}
