package org.drasalix.myopia.kotlin.receivers

import com.google.gson.Gson
import org.json.JSONObject
import org.drasalix.myopia.kotlin.domain.models.StandardNotification

/**
 * The push body is a JSON string nested in "alert"; a missing key throws JSONException.
 */
inline fun <reified T> parsePushBodyNotification(json: JSONObject) =
    Gson().fromJson(json.getJSONObject("alert").getString("body"), T::class.java)

inline fun <reified T> parsePushConfigurationNotification(json: JSONObject) =
    Gson().fromJson(json.getString("element"), T::class.java)

fun parsePushStandardNotification(json: JSONObject) =
    Gson().fromJson(json.getString("alert"), StandardNotification::class.java)
