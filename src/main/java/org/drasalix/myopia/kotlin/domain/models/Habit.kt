/*
 * Grades a habit, each grade carrying a numeric sum from 2 to -1.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class Habit(val sum: Float) {
    GOOD(2f),
    REGULAR(1f),
    BAD(0f),
    NONE(-1f)
}
