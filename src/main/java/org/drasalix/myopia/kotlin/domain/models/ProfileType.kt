/*
 * Associates each profile kind with a fixed Long id held in field.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class ProfileType(val field: Long) {
    CHILD(21226478L),
    PARENT(21226477L);
}
