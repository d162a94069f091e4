/*
 * Maps fixed English spinner values and notification texts to the app's localized string
 * resources. translateSpinners and translateNotifications each choose a private helper by
 * category. The gender and survey helpers swap the whole text for a resource string when they find
 * a keyword. The notification helpers replace known English message and title phrases inside the
 * text. Input that a helper does not recognize comes back unchanged.
 */
package org.drasalix.myopia.kotlin.utils

import android.content.Context
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.domain.models.NotificationType

object UtilsTranslator {

    /**
     * GENDER and SURVEY results come from their helpers, which return the input itself when no
     * keyword matches.
     */
    fun translateSpinners(text: String, type: TranslateTextType, context: Context) : String
    {
        var result = ""
        when(type)
        {
            TranslateTextType.GENDER -> result = translateGender(text, context)
            TranslateTextType.SURVEY -> result = translateMyopicParents(text, context)
            TranslateTextType.ETHNICITY -> { }
        }
        return result
    }

    /**
     * type is compared with each NotificationType's type string, and any other type leaves result
     * as the original text.
     */
    fun translateNotifications(text: String, type: String, context: Context) : String
    {
        var result = text
        when(type)
        {
            NotificationType.REQUEST_RECALIBRATION.type -> result = translateRequestCalibration(text, context)
            NotificationType.REQUEST_LOGOUT.type -> result = translateRequestLogout(text, context)
            NotificationType.REQUEST_PROTECTION_OFF.type -> result = translateRequestProtectionOff(text, context)
            NotificationType.REQUEST_PROTECTION_ON.type -> result = translateRequestProtectionOn(text, context)
        }
        return result
    }

    /**
     * Replaces the English message phrase first, then the English title phrase, with localized
     * strings. replace is case-sensitive and affects every occurrence. For example, "X has
     * requested to enable eye protection" keeps "X " and swaps only the phrase, while text without
     * either exact phrase passes through untouched.
     */
    private fun translateRequestProtectionOn(text: String, context: Context) : String
    {
        var result = text
        val requestEnableProtectionMessage = context.getString(R.string.enable_eye_protection_message)
        result = result.replace("has requested to enable eye protection", requestEnableProtectionMessage)
        val requestEnableProtectionTitle = context.getString(R.string.enable_eye_protection_title)
        result = result.replace("Request to enable eye protection", requestEnableProtectionTitle)
        return result
    }

    /**
     * Works like translateRequestProtectionOn, using the disable phrases and resources.
     */
    private fun translateRequestProtectionOff(text: String, context: Context) : String
    {
        var result = text
        val requestEnableProtectionMessage = context.getString(R.string.disable_eye_protection_message)
        result = result.replace("has requested to disable eye protection", requestEnableProtectionMessage)
        val requestEnableProtectionTitle = context.getString(R.string.disable_eye_protection_title)
        result = result.replace("Request to disable eye protection", requestEnableProtectionTitle)
        return result
    }

    private fun translateRequestLogout(text: String, context: Context) : String
    {
        var result = text
        val requestLogoutMessage = context.getString(R.string.request_logout_message)
        result = result.replace("has requested to log out", requestLogoutMessage)
        val requestLogoutTitle = context.getString(R.string.request_logout_title)
        result = result.replace("Log out request", requestLogoutTitle)
        return result
    }

    /**
     * Uses the same two-step phrase replacement for calibration requests.
     */
    private fun translateRequestCalibration(text: String, context: Context) : String
    {
        var result = text
        val requestCalibrationMessage = context.getString(R.string.request_calibration_message)
        result = result.replace("has requested to repeat calibration", requestCalibrationMessage)
        val requestCalibrationTitle = context.getString(R.string.request_calibration_title)
        result = result.replace("Request to repeat calibration", requestCalibrationTitle)
        return result
    }

    private fun translateGender(text: String, context: Context) : String
    {
        var result = text
        // contains is case-sensitive, so "Female" does not match "Male" here. The first match
        // replaces the whole text with the resource.
        if(text.contains("Male"))
            result = context.getString(R.string.male)
        else if(text.contains("Female"))
            result = context.getString(R.string.female)
        else if(text.contains("Other"))
            result = context.getString(R.string.other)
        return result
    }

    private fun translateMyopicParents(text: String, context: Context) : String
    {
        var result = text
        if(text.contains("none"))
            result = context.getString(R.string.none)
        else if(text == "one")
            result = context.getString(R.string.one)
        else if(text.contains("both"))
            result = context.getString(R.string.both)
        else if(text.contains("at least one"))
            result = context.getString(R.string.at_least_one)
        else if(text.contains("dont know"))
            result = context.getString(R.string.dont_know)
        return result
    }
}
