/*
 * Associates each protection mode with a fixed Long value held in code.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class ProtectionType(val code:Long) {
    NONE(21226471L),
    TIME(21226472L),
    FULL(21226473L),
    SILENT(21283779L)
}
