package org.drasalix.myopia.kotlin.domain.models

/**
 * The profile fields that a form requires.
 */
enum class Fields {
    NAME,
    ALIAS,
    BIRTHDAY
}
