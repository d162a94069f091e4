/*
 * Five answer choices, each tied to a fixed numeric code.
 */
package org.drasalix.myopia.kotlin.domain.models

enum class SurveyType(val code: Long) {
    NONE(21273150),
    ONE(21273151),
    BOTH(21273152),
    AT_LEAST_ONE(21273153),
    DONT_KNOW(21273154)
}
