/*
 * Turns Parse push payloads into app actions by parsing the JSON string under the com.parse.Data
 * extra and routing it three ways. A payload with type is translated by UtilsTranslator and
 * switched on the translated type; each case updates stored profile or account data, shows a plain
 * or accept/cancel notification, sends broadcasts or runs Logout. A payload with openView gets a
 * bundle of target screen, action code and often an element id for a regular notification. A
 * payload with neither shows its alert as a regular notification. Profile state is read from App
 * and written back through App.sharedPreferencesManager.
 */
package org.drasalix.myopia.kotlin.receivers

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.parse.Parse
import com.parse.ParsePushBroadcastReceiver
import kotlinx.coroutines.GlobalScope
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.get
import org.drasalix.myopia.R
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.sendLocalBroadcast
import org.drasalix.myopia.kotlin.domain.models.Field
import org.drasalix.myopia.kotlin.domain.models.NotificationType
import org.drasalix.myopia.kotlin.domain.models.ProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.Protection
import org.drasalix.myopia.kotlin.domain.models.ProtectionType
import org.drasalix.myopia.kotlin.domain.models.StandardNotification
import org.drasalix.myopia.kotlin.domain.uc.user.Logout
import org.drasalix.myopia.kotlin.presentation.profile.ProfileDetailActivity
import org.drasalix.myopia.kotlin.utils.Notifications
import org.drasalix.myopia.kotlin.utils.UtilsTranslator

/**
 * Decodes alert.body, itself a JSON string, into T with Gson. A missing alert or body throws
 * JSONException from org.json before Gson runs.
 */
inline fun <reified T> parsePushBodyNotification(json: JSONObject) =
    Gson().fromJson(json.getJSONObject("alert").getString("body"), T::class.java)

/**
 * Same pattern for the top-level element field, which must hold a JSON string of T.
 */
inline fun <reified T> parsePushConfigurationNotification(json: JSONObject) =
    Gson().fromJson(json.getString("element"), T::class.java)

/**
 * Android's JSONObject.getString turns a nested alert object into its JSON text, which Gson then
 * maps onto StandardNotification. A missing alert throws JSONException.
 */
fun parsePushStandardNotification(json: JSONObject) =
    Gson().fromJson(json.getString("alert"), StandardNotification::class.java)

/**
 * [ParsePushBroadcastReceiver] is used to handle push notification actions.
 */

class VisionPushBroadcastReceiver : ParsePushBroadcastReceiver(), KoinComponent {

    // Both come from Koin on first use, not when the system creates the receiver. mContext serves
    // broadcasts, translation and regular notifications, while option notifications use Parse's
    // application context.
    private val mContext: Context by lazy { get<Context>() }
    private val logout: Logout by lazy { get<Logout>() }

    // super.onPushReceive is never called, so everything done for a received push is decided in
    // this method.
    override fun onPushReceive(context: Context, intent: Intent) {
        // Only the two JSON exception types are caught and logged. Anything else leaves this
        // method, such as NumberFormatException from an element_id or update title that is not a
        // number.
        try {
            val extras: Bundle? = intent.extras
            val notificationJson = extras?.getString("com.parse.Data")
            //Convert contents of String to JSON Object
            val json = JSONObject(notificationJson ?: String.empty())
            // Parsed before any branching, and it requires an alert field. Without one, getString
            // throws, the catch logs it, and even typed or openView pushes are dropped. It always
            // comes from the untranslated json.
            val standardObj: StandardNotification? = parsePushStandardNotification(json)
            //Typed notifications are translated before being handled
            if (json.has("type")) {
                // Assigned only in the CHILD_ENABLED_PROTECTION_ON case.
                var argBundle: Bundle? = null

                var openViewJSONObject: JSONObject? = null
                if (extras != null) {
                    val parseData = extras.getString("com.parse.Data")
                    if (parseData != null) {
                        // The raw Data string is translated according to its type. Every case of
                        // the switch below reads this translated JSON, while standardObj still
                        // holds the original alert.
                        val translatedJson = UtilsTranslator.translateNotifications(
                                parseData, json.getString("type"), mContext)
                        if (translatedJson != null) {
                            openViewJSONObject = JSONObject(translatedJson)
                        }
                    }
                }
                // Round-trips through toString so the switch works on a non-null object. When
                // translation gave null, String.empty() is parsed instead, and any JSONException
                // lands in the catch.
                openViewJSONObject = JSONObject(openViewJSONObject?.toString() ?: String.empty())
                // A translated type that matches no case leaves the push with no effect.
                when (openViewJSONObject.getString("type")) {
                    NotificationType.CHILD_CONNECTED.type -> {
                        // The rest of the payload is ignored; only the local user_login broadcast
                        // goes out.
                        sendLocalBroadcast(mContext, Intent("user_login"))
                    }
                    NotificationType.CONFIGURATION.type -> {
                        // element carries the configuration as a JSON string and alert.title
                        // carries the center name; getString throws if either is missing.
                        val elementObj = openViewJSONObject.getString("element")
                        val gson = Gson()
                        val config: ProfessionalConfiguration = gson.fromJson(elementObj,
                                ProfessionalConfiguration::class.java)
                        val centerName = openViewJSONObject
                                .getJSONObject("alert")
                                .getString("title")
                        // The stored profile is updated first and the notification is shown after.
                        // With a null profile the configuration goes to the current profile, and
                        // the first predefined notification variant is used.
                        handleConfiguration(config, null)
                        handleConfigurationNotification(config, centerName, null)
                    }
                    NotificationType.CONFIGURATION_CHILD.type -> {
                        val elementObj = openViewJSONObject.getString("element")
                        val gson = Gson()
                        val config: ProfessionalConfiguration = gson.fromJson(elementObj,
                                ProfessionalConfiguration::class.java)
                        val professionalName: String = openViewJSONObject
                                .getJSONObject("alert").getString("title")

                        // getString throws when subtitle is absent, so only an empty or blank
                        // subtitle skips the account lookup below.
                        val profileName: String? = openViewJSONObject
                                .getJSONObject("alert").getString("subtitle")
                        // The lookup against userDataAccount matches either name or alias. With a
                        // blank subtitle, Profile.empty() is kept, so handleConfiguration takes
                        // its account path with that profile and the notification uses the first
                        // predefined variant. A subtitle that matches no account gives null, which
                        // sends the configuration to the current profile instead. A match targets
                        // that account and, if it is not empty, the second variant.
                        var profile: Profile? = Profile.empty()
                        if (profileName.isNullOrBlank().not())
                            profile = App.sharedPreferencesManager.userDataAccount?.accounts?.firstOrNull {
                                it.name == profileName ||
                                        it.alias == profileName }
                        handleConfiguration(config, profile)
                        handleConfigurationNotification(config, professionalName, profile)
                    }
                    NotificationType.PROTECTION.type -> {
                        // alert.body holds a Protection JSON string, which handleProtection
                        // applies to the current profile.
                        val protectionJson = openViewJSONObject
                                .getJSONObject("alert").getString("body")
                        val gson = Gson()
                        val protection: Protection = gson.fromJson(protectionJson, Protection::class.java)
                        handleProtection(protection)
                    }
                    NotificationType.REQUEST_RECALIBRATION.type -> {
                        // The element key has two meanings here. Absent or empty, the push is the
                        // request, answered with an accept/cancel notification. Present, it is the
                        // answer: a JSON object string whose accepted flag decides what happens.
                        val acceptedRequestJsonString =
                                openViewJSONObject.optString("element")
                        if (acceptedRequestJsonString.isEmpty()) {

                            // Both buttons open ProfileDetailActivity. The accept action string
                            // identifies the request kind, and the bundle with element_id travels
                            // as the action_id extra of both intents.
                            val action = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_RECALIBRATION"
                            val notification = parsePushStandardNotification(openViewJSONObject)
                            val cancelAction = "org.drasalix.myopia.kotlin.framework.action.CANCEL_NOTIFICATION"
                            val accept = Parse.getApplicationContext().getString(R.string.accept)
                            val icon = R.mipmap.lunette_advice_circular
                            val dataBundle = Bundle()
                            // element_id must be a decimal integer string, or toInt throws.
                            val notificationID = openViewJSONObject.getString("element_id").toInt()
                            dataBundle.putInt("element_id", notificationID)
                            handleOptionNotification(
                                    notification,
                                    icon,
                                    action,
                                    accept,
                                    cancelAction,
                                    dataBundle
                            )
                        } else {
                            // The answer is acted on only while App.appObserver.isOnRange() is
                            // true, and optBoolean reads a missing accepted as false.
                            // calibration_requested goes out as a global broadcast, not a local
                            // one.
                            if (App.appObserver.isOnRange()) {
                                val data = JSONObject(acceptedRequestJsonString)
                                if (data.optBoolean("accepted")) {
                                    Parse.getApplicationContext().sendBroadcast(Intent("calibration_requested"))
                                }
                            }
                        }
                    }
                    NotificationType.CHILD_LOGOUT.type -> {
                        sendLocalBroadcast(mContext, Intent("user_logout"))
                    }
                    NotificationType.REQUEST_LOGOUT.type -> {
                        // Same request/answer split as recalibration, with the warning icon and
                        // the ACCEPT_LOGOUT action.
                        val acceptedRequestJsonString = openViewJSONObject.optString("element")
                        if (acceptedRequestJsonString.isEmpty()) {

                            val action = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_LOGOUT"
                            val notification = parsePushStandardNotification(openViewJSONObject)
                            val cancelAction = "org.drasalix.myopia.kotlin.framework.action.CANCEL_NOTIFICATION"
                            val accept = Parse.getApplicationContext().getString(R.string.accept)
                            val icon = R.mipmap.lunette_warning_circular
                            val dataBundle = Bundle()
                            val notificationID = openViewJSONObject
                                    .getString("element_id").toInt()
                            dataBundle.putInt("element_id", notificationID)
                            handleOptionNotification(
                                    notification,
                                    icon,
                                    action,
                                    accept,
                                    cancelAction,
                                    dataBundle
                            )
                        } else {
                            if (App.appObserver.isOnRange()) {
                                val data = JSONObject(acceptedRequestJsonString)
                                if (data.optBoolean("accepted")) {
                                    // Logout runs in GlobalScope with the stored device id, so it
                                    // is not bound to this receiver. Only on success is
                                    // logout_requested sent globally; that action is in
                                    // DrasaLixServiceReceiver.getIntentFilters. Failures go to
                                    // handleFailure, whose body is empty.
                                    logout.execute(
                                            runContext = GlobalScope,
                                            param = Logout.Params(App.sharedPreferencesManager.userDeviceId)
                                    ) {
                                        it.either(::handleFailure) {
                                            Parse.getApplicationContext().sendBroadcast(Intent("logout_requested"))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    NotificationType.REQUEST_PROTECTION_ON.type -> {
                        val acceptedRequestJsonString =
                                openViewJSONObject.optString("element")
                        if (acceptedRequestJsonString.isEmpty()) {
                            val action = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_PROTECTION"
                            val notification = parsePushStandardNotification(openViewJSONObject)
                            val cancelAction = "org.drasalix.myopia.kotlin.framework.action.CANCEL_NOTIFICATION"
                            val accept = Parse.getApplicationContext().getString(R.string.accept)
                            val icon = R.mipmap.lunette_warning_circular
                            val dataBundle = Bundle()
                            val notificationID = openViewJSONObject.getString("element_id").toInt()
                            dataBundle.putInt("element_id", notificationID)
                            // Protection requests also carry accountCode, which falls back to 0
                            // when no account is stored.
                            dataBundle.putInt("accountCode",
                                    App.sharedPreferencesManager.userDataAccount?.code ?: 0)
                            handleOptionNotification(
                                    notification,
                                    icon,
                                    action,
                                    accept,
                                    cancelAction,
                                    dataBundle)
                        } else {
                            // Unlike the recalibration and logout answers, this answer is not
                            // gated by isOnRange.
                            val data = JSONObject(acceptedRequestJsonString)
                            if (data.optBoolean("accepted")) {
                                // An accepted answer is applied like a direct PROTECTION push,
                                // using a Protection built from FULL's code, the label "full" and
                                // -1.
                                val protectionPetition = Protection(
                                        Field(ProtectionType.FULL.code, "full"),
                                        -1)
                                handleProtection(protectionPetition)
                            }
                        }
                    }
                    // Mirrors REQUEST_PROTECTION_ON with ACCEPT_UNPROTECTION. On acceptance it
                    // applies a Protection built from NONE's code, "none" and -1.
                    NotificationType.REQUEST_PROTECTION_OFF.type -> {
                        val acceptedRequestJsonString =
                                openViewJSONObject.optString("element")

                        if (acceptedRequestJsonString.isEmpty()) {
                            val action = "org.drasalix.myopia.kotlin.framework.action.ACCEPT_UNPROTECTION"
                            val notification = parsePushStandardNotification(openViewJSONObject)
                            val cancelAction = "org.drasalix.myopia.kotlin.framework.action.CANCEL_NOTIFICATION"
                            val accept = Parse.getApplicationContext().getString(R.string.accept)
                            val icon = R.mipmap.lunette_warning_circular
                            val dataBundle = Bundle()
                            val notificationID = openViewJSONObject.getString("element_id").toInt()
                            dataBundle.putInt("element_id", notificationID)
                            dataBundle.putInt("accountCode",
                                    App.sharedPreferencesManager.userDataAccount?.code ?: 0)
                            handleOptionNotification(
                                    notification,
                                    icon,
                                    action,
                                    accept,
                                    cancelAction,
                                    dataBundle)
                        } else {
                            val data = JSONObject(acceptedRequestJsonString)
                            if (data.optBoolean("accepted")) {
                                val protectionPetition = Protection(
                                        Field(ProtectionType.NONE.code, "none"),
                                        -1)
                                handleProtection(protectionPetition)
                            }
                        }
                    }
                    // The steps run in this order: show the notification, mark the child fully
                    // protected in the stored accounts, then send user_login and
                    // protectionFromPetition locally. Other element values do nothing.
                    NotificationType.CHILD_ENABLED_PROTECTION_ON.type -> {

                        //adds validation if it is a parent user
                        if (App.currentProfile.isParentProfile) {

                            // Here element is a plain string compared with "profile", and
                            // element_id is the child's profile code.
                            val elementType = openViewJSONObject.getString("element")
                            if (elementType == "profile") {
                                val notificationID = openViewJSONObject.getString("element_id").toInt()
                                argBundle = Bundle()
                                argBundle.putString("arg", "profileDetailActivity")
                                argBundle.putInt("action", 50)
                                argBundle.putInt("id", notificationID)
                                // standardObj comes from the untranslated payload, so the original
                                // title and body are shown. handleNotification adds both to
                                // argBundle.
                                handleNotification(standardObj, argBundle)
                                handleChildEnabledProfile(notificationID)
                                sendLocalBroadcast(mContext, Intent("user_login"))
                                val intent =
                                        Intent("protectionFromPetition").putExtra("child_id", notificationID)
                                sendLocalBroadcast(mContext, intent)
                            }
                        }
                    }
                    NotificationType.CHILD_NAME_CHANGED.type -> {
                        // Strips the prefix and then every space. Example: body "Name change to:
                        // Blue Sky" gives "BlueSky". A body without the prefix keeps its text,
                        // minus spaces.
                        val newName = openViewJSONObject.getJSONObject("alert")
                                .getString("body")
                                .replace("Name change to: ", "")
                                .replace(" ", "")
                        // Compared with the current profile's name, but handleNewName writes the
                        // alias.
                        if (newName != App.currentProfile.name)
                            handleNewName(newName)
                    }
                    NotificationType.APP_UPDATE.type -> {
                        // alert.body is the update type and alert.title is the version. The title
                        // must parse as a Long, or NumberFormatException escapes the catches.
                        val updateType = openViewJSONObject.getJSONObject("alert").getString("body")
                        val newVersion = openViewJSONObject.getJSONObject("alert").getString("title").toLong()
                        handleUpdateNotification(updateType, newVersion)
                    }
                }
            } else if (!json.has("openView")) {
                // No type and no openView: the alert is shown with an empty bundle, so the
                // notification carries only title and body.
                Log.i("notification", json.toString())
                val dataBundle = Bundle()
                handleNotification(standardObj, dataBundle)
            } else {
                // For openView, each known view logs a notification_shown analytics event and
                // builds a bundle with arg naming the screen, an action code and usually an
                // element id. Here element must be a JSON object with an int id, unlike the string
                // element of typed pushes. The event is logged before handleNotification, so it is
                // recorded even when a missing title or body suppresses the notification. An
                // unknown view name does nothing.
                val viewName = json.getString("openView")
                // CENTERS, MARKET_PLACE and VISUAL_TESTS work without element. The other views
                // need element and are ignored, with no analytics event, when it is absent.
                if (viewName == NotificationType.CENTERS.type) {
                    App.firebaseAnalytics?.logEvent(
                            "notification_shown",
                            Bundle().apply {
                                putString("type", NotificationType.CENTERS.type)
                            }
                    )
                    val argBundle = Bundle()
                    argBundle.putString("arg", "centerActivity")

                    //element type is null, then it is set to this value
                    if (json.has("element")) {
                        // With element, the id is sent with action 59. Without element, action 50
                        // is used and no id is put.
                        argBundle.putInt("action", 59)
                        val centerId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", centerId)
                    } else {
                        argBundle.putInt("action", 50)
                    }
                    handleNotification(standardObj, argBundle)

                } else if (viewName == NotificationType.CHAT.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.CHAT.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "centerActivity")
                        argBundle.putInt("action", 52)
                        val centerId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", centerId)
                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.VISUAL_ACUITY.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.VISUAL_ACUITY.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "profileDetailActivity")
                        argBundle.putInt("action", 53)
                        val profileId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", profileId)
                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.MYOPIA.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.MYOPIA.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "profileDetailActivity")
                        argBundle.putInt("action", 54)
                        val profileId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", profileId)
                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.PRESBYOPIA.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.PRESBYOPIA.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "profileDetailActivity")
                        argBundle.putInt("action", 55)
                        val profileId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", profileId)
                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.VISUAL_TEST.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.VISUAL_TEST.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "profileDetailActivity")
                        // VISUAL_TEST and VISUAL_TESTS share action 58; only VISUAL_TEST adds a
                        // profile id.
                        argBundle.putInt("action", 58)
                        val profileId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", profileId)
                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.MARKET_PLACE.type) {
                    // MARKET_PLACE targets homeActivity and carries no id.
                    App.firebaseAnalytics?.logEvent(
                            "notification_shown",
                            Bundle().apply {
                                putString("type", NotificationType.MARKET_PLACE.type)
                            }
                    )
                    val argBundle = Bundle()
                    argBundle.putString("arg", "homeActivity")
                    argBundle.putInt("action", 56)
                    handleNotification(standardObj, argBundle)
                } else if (viewName == NotificationType.MONTHLY_HABITS.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.MONTHLY_HABITS.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "profileDetailActivity")
                        argBundle.putInt("action", 57)
                        val profileId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", profileId)

                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.VISUAL_TESTS.type) {
                    App.firebaseAnalytics?.logEvent(
                            "notification_shown",
                            Bundle().apply {
                                putString("type", NotificationType.VISUAL_TESTS.type)
                            }
                    )
                    val argBundle = Bundle()
                    argBundle.putString("arg", "profileDetailActivity")
                    argBundle.putInt("action", 58)
                    handleNotification(standardObj, argBundle)
                } else if (viewName == NotificationType.APPOINTMENT.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.APPOINTMENT.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "centerActivity")
                        // APPOINTMENT and APPOINTMENT_REMINDER build identical bundles, action 4
                        // with the appointment id, while APPOINTMENT_REVIEW uses action 7.
                        argBundle.putInt("action", 4)
                        val appointmentId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", appointmentId)
                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.APPOINTMENT_REVIEW.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.APPOINTMENT_REVIEW.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "centerActivity")
                        argBundle.putInt("action", 7)
                        val appointmentId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", appointmentId)
                        handleNotification(standardObj, argBundle)
                    }
                } else if (viewName == NotificationType.APPOINTMENT_REMINDER.type) {
                    if (json.has("element")) {
                        App.firebaseAnalytics?.logEvent(
                                "notification_shown",
                                Bundle().apply {
                                    putString("type", NotificationType.APPOINTMENT_REMINDER.type)
                                }
                        )
                        val argBundle = Bundle()
                        argBundle.putString("arg", "centerActivity")
                        argBundle.putInt("action", 4)
                        val appointmentId = json.getJSONObject("element").getInt("id")
                        argBundle.putInt("id", appointmentId)
                        handleNotification(standardObj, argBundle)
                    }
                }
            }
        } catch (e: JSONException) {
            // A parse failure anywhere ends handling. Profile saves and broadcasts made before the
            // failing read stay in effect.
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    private fun handleUpdateNotification(type: String, version: Long) {
        // pendingUpdateVersion is written before the type check, so every update push changes it.
        // Example: stored required_update with version 10, then optional_update with 12 arrives;
        // pendingUpdate stays required_update, but pendingUpdateVersion becomes 12. Any type other
        // than optional_update replaces the stored type.
        var savedNotificationUpdatedType =
                App.sharedPreferencesManager.pendingUpdate
        App.sharedPreferencesManager.pendingUpdateVersion = version
        if (type == "optional_update") {
            if (!savedNotificationUpdatedType.equals("required_update")) {
                App.sharedPreferencesManager.pendingUpdate = type
                App.sharedPreferencesManager.pendingUpdateVersion = version
            }
        } else {
            App.sharedPreferencesManager.pendingUpdate = type
            App.sharedPreferencesManager.pendingUpdateVersion = version
        }

    }

    // Shown only when a notification exists with a non-empty title and a non-blank body. Title and
    // body are added into the caller's bundle, which then reaches Notifications.showRegular
    // together with the routing keys.
    private fun handleNotification(notification: StandardNotification?, data: Bundle) {
        notification?.let {
            if (!it.title.isNullOrEmpty() && !it.body.isNullOrBlank()) {
                data.putString("title", notification.title.toString())
                data.putString("body", notification.body.toString())
                Notifications.showRegular(mContext, data)
            }
        }
    }

    private fun handleOptionNotification(
            notification: StandardNotification?,
            iconResId: Int,
            actionType: String,
            actionText: String,
            cancelType: String,
            data: Bundle
    ) {
        // Requires a non-empty title and body. Request codes are fixed, 0 for accept and 1 for
        // cancel, so a later push with the same action replaces earlier PendingIntents.
        // FLAG_CANCEL_CURRENT cancels the previous accept intent for that action.
        // FLAG_UPDATE_CURRENT gives the shared cancel intent the newest extras.
        notification?.let {
            if (!it.title.isNullOrEmpty() && !it.body.isNullOrEmpty()) {
                val acceptIntent = Intent(Parse.getApplicationContext(), ProfileDetailActivity::class.java)
                acceptIntent.action = actionType
                acceptIntent.putExtra("action_id", data)
                val cancelIntent = Intent(Parse.getApplicationContext(), ProfileDetailActivity::class.java)
                cancelIntent.action = cancelType
                cancelIntent.putExtra("action_id", data)
                // The application context is cast to App, so a different application class would
                // throw ClassCastException here.
                Notifications.addWithOptions(
                        app = Parse.getApplicationContext() as App,
                        bundle = Bundle().apply {
                            putString("title", notification.title.toString())
                            putString("body", notification.body.toString())
                        },
                        iconId = iconResId,
                        action = PendingIntent
                                .getActivity(
                                        Parse.getApplicationContext(),
                                        0,
                                        acceptIntent,
                                        FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE),
                        cancelAction = PendingIntent
                                .getActivity(
                                        Parse.getApplicationContext(),
                                        1,
                                        cancelIntent,
                                        FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE),
                        actionText = actionText
                )
            }
        }
    }

    private fun handleConfigurationNotification(professionalConfiguration: ProfessionalConfiguration,
                                                centerName: String,
                                                childProfile: Profile?) {
        // Center name and code are always set; the child profile is added only for the second
        // variant.
        val args = Bundle()
        args.putString("key_center_name", centerName)
        args.putInt("key_center_code", professionalConfiguration.centerCode)

        // A null or empty child profile selects predefined variant 1. Any other profile selects
        // variant 2 and is passed as a Parcelable.
        if (childProfile == null || childProfile.isEmpty())
            Notifications.showPredefined(
                    Parse.getApplicationContext(),
                    1,
                    args)
        else {
            args.putParcelable("key_child_profile", childProfile)
            Notifications.showPredefined(
                    Parse.getApplicationContext(),
                    2,
                    args)
        }
    }

    // With a null profile, the configuration is appended to App.currentProfile only when that
    // profile's code is non-zero and it is not empty. The profile and its code are then saved, and
    // broadcast_settings is sent both globally, an action in DrasaLixServiceReceiver's filter, and
    // locally.
    private fun handleConfiguration(professionalConfiguration: ProfessionalConfiguration,
                                    argProfile: Profile?) {
        if (argProfile == null) {
            if (App.currentProfile.code != 0) {
                var currentProfile = App.currentProfile
                if (currentProfile.isEmpty().not()) {
                    currentProfile.configurations.add(professionalConfiguration)
                    App.sharedPreferencesManager.setProfile(currentProfile)
                    App.sharedPreferencesManager.currentProfileCode = currentProfile.code
                    Utils.Log("Sending KEY_UPDATE_CONFIGURATION from VisionPushBroadcastReceiver.handleConfiguration()")
                    mContext.sendBroadcast(Intent("broadcast_settings"))
                    sendLocalBroadcast(
                            mContext,
                            Intent("broadcast_settings")
                    )
                }
            }
        } else {
            // With a profile, the configuration is added to that object and to the account entry
            // with the same code in App.currentUserAccount. That account is then saved as
            // userDataAccount; if no entry matches, it is saved without the new configuration.
            argProfile.configurations.add(professionalConfiguration)
            var userAccount = App.currentUserAccount
            userAccount.accounts.firstOrNull { it.code == argProfile.code }?.configurations?.add(professionalConfiguration)
            App.sharedPreferencesManager.userDataAccount = userAccount
            Utils.Log("Sending KEY_UPDATE_CONFIGURATION from VisionPushBroadcastReceiver.handleConfiguration()")
            mContext.sendBroadcast(Intent("broadcast_settings"))
            sendLocalBroadcast(mContext, Intent("broadcast_settings"))
        }

    }

    private fun handleProtection(protection: Protection) {

        // Guarded by the stored currentProfileCode, whereas handleConfiguration checks
        // App.currentProfile.code.
        if (App.sharedPreferencesManager.currentProfileCode != 0) {

            var currentProfile = App.currentProfile

            currentProfile.protection = protection.protection
            // timeLimit is stored as text, so 30 becomes "30".
            currentProfile.timeLimit = protection.timeLimit.toString()

            App.sharedPreferencesManager.setProfile(currentProfile)
            App.sharedPreferencesManager.currentProfileCode = currentProfile.code

            Utils.Log("Sending KEY_UPDATE_CONFIGURATION from push receiver handle config")

            // Only a global broadcast_settings is sent here, with no local one, unlike
            // handleConfiguration.
            mContext.sendBroadcast(Intent("broadcast_settings"))
        }
    }

    private fun handleNewName(newName: String) {

        if (App.sharedPreferencesManager.currentProfileCode != 0) {

            var currentProfile = App.currentProfile

            // Writes only the alias and leaves name as it is; nothing is broadcast afterwards.
            // Skipped when no current profile code is stored.
            currentProfile.alias = newName

            App.sharedPreferencesManager.setProfile(currentProfile)
            App.sharedPreferencesManager.currentProfileCode = currentProfile.code
        }
    }

    // Finds the child by code in App.currentUserAccount and sets FULL protection, using the enum
    // name as the label, whereas the request-answer path uses "full". The result is saved through
    // setProfile without any broadcast.
    private fun handleChildEnabledProfile(childProfileCode: Int) {
        if (App.sharedPreferencesManager.currentProfileCode != 0) {
            val accounts = App.currentUserAccount.accounts
            val profile = accounts.firstOrNull { it.code == childProfileCode }
            profile?.protection =
                    Field(
                            ProtectionType.FULL.code,
                            ProtectionType.FULL.name)

            App.sharedPreferencesManager.setProfile(profile)
        }
    }

    // Logout failures end here and are discarded.
    fun handleFailure(failure: Failure) {}

    companion object {
        const val CODE_REQUEST_ACCEPT = 100
    }
}
