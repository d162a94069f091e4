/*
 * Lists the text categories that UtilsTranslator.translateSpinners can translate.
 */
package org.drasalix.myopia.kotlin.utils

enum class TranslateTextType {
    GENDER,
    ETHNICITY,
    SURVEY
}
