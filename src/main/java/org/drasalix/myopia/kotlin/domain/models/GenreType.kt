package org.drasalix.myopia.kotlin.domain.models

/**
 * Each constant carries the server's code for the gender.
 */
enum class GenreType(val code: Long) {
    MALE(21226474L)
}
