/*
 * Builds and posts the app's Android notifications through one NotificationManager held by a
 * singleton object. init must run first: it reads the channel strings, gets the manager and, on
 * Android O and later, creates a quiet foreground channel and a default channel. Until then no
 * method posts or cancels anything. Ongoing foreground-service notifications share one fixed id,
 * so each update replaces the last one. Regular, predefined and option notifications use the
 * default channel and pick a target activity and navigation extras from the bundle or type,
 * wrapped in an immutable PendingIntent; predefined ones go through addRegular, which drops
 * repeated titles and may re-post with a downloaded large icon.
 */
package org.drasalix.myopia.kotlin.utils

import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import org.koin.java.KoinJavaComponent
import org.drasalix.myopia.R
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.presentation.centers.ActivityCenters
import org.drasalix.myopia.kotlin.presentation.centers.CenterDirectoryFragmentViewModel
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild

/**
 * Holds all notification state as process-wide singletons, so every caller shares the same
 * manager, title memory and id counter.
 */
object Notifications {
    /**
     * Used both as the notification id and as the PendingIntent request code of the ongoing
     * notification, so every update replaces the same entry.
     */
    const val NOTIFICATION_FOREGROUND_ID = 17544
    /**
     * Values for the type argument of the ongoing notification; each selects a title and small
     * icon, and any other value leaves both unset.
     */
    const val TYPE_ONGOING_INIT = 0
    const val TYPE_ONGOING_DISABLED = 1
    const val TYPE_ONGOING_ENABLED_FULL = 2
    const val TYPE_ONGOING_ENABLED_TIME = 3
    const val TYPE_ONGOING_ENABLED_LENDING = 4
    const val TYPE_ONGOING_ENABLED_AWAITING_WAKE = 5
    const val TYPE_ONGOING_ENABLED_AWAITING_CAMERA = 6

    /**
     * Values for showPredefined and addRegular; only the two configuration types bypass the
     * repeated-title check in addRegular.
     */
    const val PREDEFINED_CHANGED_CONFIGURATION = 1
    const val PREDEFINED_CHANGED_CONFIGURATION_CHILD = 2
    private const val PREDEFINED_INACTIVITY_CHILD = 3

    /**
     * Bundle keys read by showRegular, addWithOptions and showPredefined.
     */
    const val KEY_TITLE = "title"
    const val KEY_BODY = "body"
    const val KEY_ACTION = "action"
    const val KEY_CENTER_CODE = "key_center_code"
    const val KEY_ARG = "arg"
    const val KEY_ID = "id"
    const val KEY_CENTER_NAME = "key_center_name"
    const val KEY_CHILD_PROFILE = "key_child_profile"

    /**
     * Values compared against the KEY_ARG entry in showRegular, where ARG_HOME is the default when
     * the key is absent.
     */
    const val ARG_CENTER_ACTIVITY = "centerActivity"
    const val ARG_PROFILE = "profileDetailActivity"
    const val ARG_HOME = "homeActivity"
    const val ARG_ACTION = "argAction"

    /**
     * Values written under the "navigationExtra" intent extra for the home activity to act on.
     */
    const val NAVIGATE_TO_CHILD_PROFILE_DETAILS = "navigateToChildProfileDetails"
    const val KEY_CHILD_PROFILE_NAVIGATION = "navigateToChildProfile"
    const val NAVIGATE_TO_PROFILE_DETAILS = "navigateToProfileDetails"

    /**
     * Channel ids must match between createNotificationChannels and every builder, otherwise
     * Android O and later drop the notification.
     */
    private const val NOTIFICATION_FOREGROUND_CHANNEL_ID = "DrasaLix1"
    private const val NOTIFICATION_DEFAULT_CHANNEL_ID = "DrasaLix2"
    /**
     * Fixed ids: each new predefined notification replaces the previous one, and the option
     * notification can be removed by cancelOption.
     */
    private const val NOTIFICATION_DEFAULT_ID = 27664
    private const val NOTIFICATION_OPTION_ID = 37654

    /**
     * In this object only ACTION_NONE (the default) and ACTION_SHOW_REVIEW are compared; any other
     * action is passed on as a plain int extra.
     */
    const val ACTION_NONE = 50
    const val ACTION_SEND_MESSAGE = 52
    const val ACTION_SHOW_VISUAL_ACUITY = 53
    const val ACTION_SHOW_MYOPIA = 54
    const val ACTION_SHOW_PRESBYOPIA = 55
    const val ACTION_SHOW_REVIEW = 56
    const val ACTION_OPEN_CENTER_APPOINTMENT = 51
    const val ACTION_PROFILE_HABITS = 57
    const val ACTION_SHOW_EYE_CHECKS = 58

    const val ACTION_OPEN_CENTER_DETAILS = 59

    const val SHOW_REVIEW = "showNativeReviewDialog"
    const val SHOW_DOZE_EXPLANATION_DIALOG = "showDozeExplanationDialog"

    /**
     * Assigned only in init; reading them earlier throws UninitializedPropertyAccessException,
     * which is why channels are created only after they are set.
     */
    private lateinit var foregroundChannelName: String
    private lateinit var foregroundChannelDescription: String
    private lateinit var defaultChannelName: String
    private lateinit var defaultChannelDescription: String

    /**
     * Null means init has not run; it is the guard for every method here.
     */
    private var mNotificationManager: NotificationManager? = null
    /**
     * Last title posted by addRegular, used to suppress back-to-back duplicates.
     */
    private var mostRecentRegularTitle: String? = null
    /**
     * Incremented after each showRegular post, so those notifications get ids 0, 1, 2 and stack
     * instead of replacing each other.
     */
    private var NOTIFICATION_ID = 0
    private val mCenterVM = KoinJavaComponent.inject(CenterDirectoryFragmentViewModel::class.java)

    /**
     * Runs its setup only once: a later call, even with another context, does nothing because the
     * manager is already set.
     */
    fun init(context: Context) {
        if (mNotificationManager == null) {
            // Initialize object variables
            mostRecentRegularTitle = ""
            foregroundChannelName = context.getString(R.string.notification_foreground_name)
            foregroundChannelDescription = context.getString(R.string.notification_foreground_description)
            defaultChannelName = context.getString(R.string.notification_default_name)
            defaultChannelDescription = context.getString(R.string.notification_default_description)
            mNotificationManager = context.getSystemService(NotificationManager::class.java)
            // Create android notification channel from information if android O or above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mNotificationManager?.let { createNotificationChannels(it) }
        }
    }

    /**
     * Android keeps the importance of a channel that already exists, so changing IMPORTANCE values
     * here only affects channels created for the first time.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels(manager: NotificationManager?) {
        // Foreground channel used for ongoing notification with low importance
        val notificationChannel = NotificationChannel(NOTIFICATION_FOREGROUND_CHANNEL_ID, foregroundChannelName, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.description = foregroundChannelDescription
        notificationChannel.setSound(null, null)
        notificationChannel.enableLights(false)
        notificationChannel.setShowBadge(false)
        // Non-null in practice because init calls this only inside a let on the manager.
        manager!!.createNotificationChannel(notificationChannel)
        // Default channel used for other notifications with default importance
        val notificationChannel2 = NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel2.description = defaultChannelDescription
        manager.createNotificationChannel(notificationChannel2)
    }

    /**
     * Java entry point that passes zero metrics, so the notification gets no body text.
     */
    @JvmStatic
    fun buildForegroundServiceOngoingNotification(c: Context, type: Int): Notification? {
        return buildForegroundServiceOngoingNotification(c, type, 0f, 0f)
    }

    /**
     * Returns null before init. The tap target is chosen in order: a CHILD application type opens
     * the child home, lending opens the child home with PREDEFINED_CHANGED_CONFIGURATION, and
     * everything else opens profile details in ActivityHome.
     */
    private fun buildForegroundServiceOngoingNotification(c: Context, type: Int, screenTimeMin: Float, faceDeviceDistanceMm: Float): Notification? {
        return if (mNotificationManager == null) {
            // not yet initialized
            null
        } else {
            // load appropriate intent
            val intent: Intent = when {
                App.sharedPreferencesManager.applicationType == ApplicationType.CHILD -> ActivityHomeChild.newIntent(c)
                type == TYPE_ONGOING_ENABLED_LENDING -> ActivityHomeChild.newIntent(c, PREDEFINED_CHANGED_CONFIGURATION)
                else -> Intent(c, ActivityHome::class.java).apply {
                    putExtra("navigationExtra", NAVIGATE_TO_PROFILE_DETAILS)
                }
            }
            // Brings an existing instance of the target activity to the top instead of stacking a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // specify channel and content
            val builder = NotificationCompat.Builder(c, NOTIFICATION_FOREGROUND_CHANNEL_ID)
                .setColor(ContextCompat.getColor(c, R.color.primary))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
            when (type) {
                TYPE_ONGOING_DISABLED -> {
                    builder.setContentTitle(c.getString(R.string.notification_title_protection_disabled))
                    builder.setSmallIcon(R.drawable.svg_stopped)
                }

                TYPE_ONGOING_ENABLED_FULL -> {
                    builder.setContentTitle(c.getString(R.string.notification_title_protection_enabled))
                    builder.setSmallIcon(R.drawable.svg_enable)
                }

                TYPE_ONGOING_ENABLED_TIME -> {
                    builder.setContentTitle(c.getString(R.string.notification_title_protection_enabled_twenty))
                    builder.setSmallIcon(R.drawable.svg_enable)
                }

                TYPE_ONGOING_ENABLED_AWAITING_WAKE -> {
                    builder.setContentTitle(c.getString(R.string.notification_title_awaiting_wake))
                    builder.setContentText(c.getString(R.string.notification_text_awaiting_wake))
                    builder.setSmallIcon(R.drawable.svg_paused)
                    // Overwrites the earlier navigation extra, so tapping during doze opens the
                    // explanation dialog; this works because the PendingIntent is built after this
                    // switch.
                    intent.putExtra("navigationExtra", SHOW_DOZE_EXPLANATION_DIALOG)
                }

                TYPE_ONGOING_ENABLED_AWAITING_CAMERA -> {
                    builder.setContentTitle(c.getString(R.string.notification_title_camera_busy))
                    builder.setSmallIcon(R.drawable.svg_paused)
                }

                TYPE_ONGOING_ENABLED_LENDING -> {
                    builder.setContentTitle(c.getString(R.string.notification_title_lending_started))
                    builder.setSmallIcon(R.drawable.svg_enable)
                }

                TYPE_ONGOING_INIT -> {
                    builder.setContentTitle(c.getString(R.string.notification_title_foreground))
                    builder.setSmallIcon(R.drawable.svg_paused)
                }

                else -> {}
            }
            // Extras are not part of intent matching, so FLAG_UPDATE_CURRENT replaces the extras
            // of the pending intent already held under this request code with the current ones.
            builder.setContentIntent(PendingIntent.getActivity(c, NOTIFICATION_FOREGROUND_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // add body if details are supplied
            if (screenTimeMin != 0f && faceDeviceDistanceMm != 0f) {
                val content = String.format(
                    c.getString(R.string.service_notification_text),
                    Utils.formatTextHoursAndMinutes(c, screenTimeMin, 0),
                    (faceDeviceDistanceMm / 10).toInt()
                )
                builder.setContentText(content)
            }
            // make the notification
            builder.build()
        }
    }

    /**
     * Posting under the fixed foreground id replaces the current ongoing notification in place;
     * nothing happens before init.
     */
    @JvmOverloads
    @JvmStatic
    fun updateForegroundServiceOngoingNotification(c: Context, type: Int, screenTimeMin: Float = 0f, faceDeviceDistanceMm: Float = 0f) {
        buildForegroundServiceOngoingNotification(c, type, screenTimeMin, faceDeviceDistanceMm)?.let {
            mNotificationManager?.notify(NOTIFICATION_FOREGROUND_ID, it)
        }
    }

    /**
     * Posts under one fixed id. A title equal to the previous one is skipped unless the type is a
     * configuration type, which always posts. Example: two inactivity notifications with the same
     * title in a row show only once.
     */
    private fun addRegular(context: Context, title: String, content: String, type: Int, profileToNavigate: Profile?, iconId: Int, iconURL: String? = null) {
        mNotificationManager?.let {
            // specify channel and content
            val builder = NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
            builder.setColor(ContextCompat.getColor(context, R.color.primary))
            if ((mostRecentRegularTitle != title) || type == PREDEFINED_CHANGED_CONFIGURATION || type == PREDEFINED_CHANGED_CONFIGURATION_CHILD) {
                builder.setContentTitle(title).setSmallIcon(R.drawable.svg_confirm)
                    .setContentText(content).setStyle(NotificationCompat.BigTextStyle()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)
                // For types other than the two configuration types no content intent is attached,
                // so tapping only dismisses the notification.
                val intent = Intent(context, ActivityHome::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                when (type) {
                    PREDEFINED_CHANGED_CONFIGURATION -> {
                        intent.putExtra("navigationExtra", NAVIGATE_TO_PROFILE_DETAILS)
                        // Request code 0 is shared with the ActivityHome intents in showRegular;
                        // since they match, FLAG_UPDATE_CURRENT gives all of them the newest
                        // extras.
                        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    }

                    PREDEFINED_CHANGED_CONFIGURATION_CHILD -> {
                        // If there is no child profile, or the current profile is not a parent, no
                        // content intent is set.
                        if (profileToNavigate != null && App.currentProfile.isParentProfile) {
                            intent.putExtra("navigationExtra", NAVIGATE_TO_CHILD_PROFILE_DETAILS)
                            intent.putExtra(KEY_CHILD_PROFILE_NAVIGATION, profileToNavigate)
                            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                        }
                    }

                    else -> {}
                }
                // Posted at once without a large icon so it shows without waiting for the
                // download.
                it.notify(NOTIFICATION_DEFAULT_ID, builder.build())
                // add image if supplied
                iconURL?.let {
                    // Glide requires into() on the main thread, so the request is posted to the
                    // main looper.
                    Handler(Looper.getMainLooper()).post {
                        Glide.with(context)
                            .asBitmap()
                            .load(iconURL)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    builder.setLargeIcon(resource)
                                    // Re-posting under the same id replaces the shown notification
                                    // with the same builder content plus the downloaded icon.
                                    mNotificationManager!!.notify(NOTIFICATION_DEFAULT_ID, builder.build())
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {}
                            })
                    }
                }
                // Recorded only when a notification was actually posted, so a skipped one leaves
                // the previous title in place.
                mostRecentRegularTitle = title
            }
        }
    }

    /**
     * Shows a notification with a confirm button running action and a reject button running
     * cancelAction. The fixed id means a new one replaces the last one and cancelOption removes
     * it.
     */
    fun addWithOptions(app: Application, bundle: Bundle, iconId: Int?, action: PendingIntent?, cancelAction: PendingIntent?, actionText: String?) {
        // load from bundle
        val title = bundle.getString(KEY_TITLE)
        val body = bundle.getString(KEY_BODY)
        mNotificationManager?.let {
            // specify channel and content
            val builder = NotificationCompat.Builder(app, NOTIFICATION_DEFAULT_CHANNEL_ID)
            builder.setColor(ContextCompat.getColor(app, R.color.primary))
            builder.setContentTitle(title).setSmallIcon(R.drawable.svg_question)
                .setLargeIcon(BitmapFactory.decodeResource(app.resources, R.mipmap.ic_launcher_round))
                .setContentText(body).setStyle(NotificationCompat.BigTextStyle())
                .addAction(NotificationCompat.Action(R.drawable.svg_confirm, actionText, action))
                .addAction(NotificationCompat.Action(R.drawable.svg_stopped, app.getString(R.string.reject), cancelAction))
            // Below Android O the priority controls how prominently it appears; from O on the
            // default channel's importance is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            }
            // send notification
            it.notify(NOTIFICATION_OPTION_ID, builder.build())
        }
    }

    /**
     * Bundle defaults: arg ARG_HOME, action ACTION_NONE, id 0. The context is force-unwrapped only
     * after init, so a null context throws only once the manager exists.
     */
    fun showRegular(c: Context?, bundle: Bundle) {
        // load from bundle
        val title = bundle.getString(KEY_TITLE)
        val body = bundle.getString(KEY_BODY)
        val arg = bundle.getString(KEY_ARG, ARG_HOME)
        val action = bundle.getInt(KEY_ACTION, ACTION_NONE)
        val id = bundle.getInt(KEY_ID)
        mNotificationManager?.let {
            val builder = NotificationCompat.Builder(c!!, NOTIFICATION_DEFAULT_CHANNEL_ID)
            builder.setColor(ContextCompat.getColor(c, R.color.primary))
            builder.setContentTitle(title)
                .setSmallIcon(R.drawable.svg_confirm)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
            // A non-parent current profile always opens the child home screen, whatever arg says.
            if (!App.currentProfile.isParentProfile) {
                builder.setContentIntent(PendingIntent.getActivity(c, 0, Intent(c, ActivityHomeChild::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            } else {
                // An arg matching none of the three values leaves the notification without a
                // content intent.
                when (arg) {
                    ARG_HOME -> {
                        val intent = Intent(c, ActivityHome::class.java)
                        if (action == ACTION_SHOW_REVIEW) {
                            intent.putExtra("navigationExtra", SHOW_REVIEW)
                        }
                        builder.setContentIntent(PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    }
                    ARG_PROFILE -> {
                        val intent = Intent(c, ActivityHome::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        // Id 0 targets the parent profile; any other id is looked up by profile
                        // code. If no profile matches, no navigation extra is added, and if
                        // several match the last one wins because the loop does not stop.
                        if (id == 0) {
                            // navigate to parent profile
                            intent.putExtra("navigationExtra", NAVIGATE_TO_PROFILE_DETAILS)
                        } else {
                            // navigate to child profile
                            for (p: Profile in App.currentUserAccount.accounts) {
                                if (p.code == id) {
                                    if (p.isParentProfile) {
                                        intent.putExtra("navigationExtra", NAVIGATE_TO_PROFILE_DETAILS)
                                    } else {
                                        intent.putExtra("navigationExtra", NAVIGATE_TO_CHILD_PROFILE_DETAILS)
                                        intent.putExtra(KEY_CHILD_PROFILE_NAVIGATION, p)
                                    }
                                }
                            }
                        }
                        // The action is forwarded so the destination can act on it after
                        // navigating.
                        intent.putExtra(ARG_ACTION, action)
                        builder.setContentIntent(PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    }
                    ARG_CENTER_ACTIVITY -> {
                        // navigate to centers
                        val intent = Intent(c, ActivityCenters::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        // Only a bundle that actually carries an id forwards it. Actions 7 and 8
                        // treat it as an appointment id and any other action as a center code.
                        // Example: action 7 with id 12 puts argAppointmentId=12.
                        if (bundle.containsKey(KEY_ID)) {
                            intent.putExtra("argAction", action)
                            when (action) {
                                7, 8 -> {
                                    intent.putExtra("argAppointmentId", id)
                                }
                                else -> {
                                    intent.putExtra("argCenterCode", id)
                                }
                            }
                        }
                        // Reuses ARG_CENTER_ACTIVITY as the navigation extra value.
                        intent.putExtra("navigationExtra", ARG_CENTER_ACTIVITY)
                        intent.putExtra(
                            "centerNavigationFromNotification",
                            "fromNotification"
                        )
                        builder.setContentIntent(PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    }
                }
            }
            // Post-increment: the first notification gets id 0 and the counter then becomes 1.
            it.notify(NOTIFICATION_ID++, builder.build())
        }
    }

    /**
     * Maps type to a title and body; an unknown type leaves both empty. The child configuration
     * type requires a Profile parcelable under KEY_CHILD_PROFILE, because profile!! throws when it
     * is missing.
     */
    fun showPredefined(c: Context, type: Int, bundle: Bundle) {
        var title = ""
        var body = ""
        var profile: Profile? = null
        when (type) {
            PREDEFINED_CHANGED_CONFIGURATION -> {
                title = c.getString(R.string.notification_title_intervention_updated)
                body = c.getString(R.string.notification_text_intervention_updated, bundle.getString(KEY_CENTER_NAME))
            }

            PREDEFINED_CHANGED_CONFIGURATION_CHILD -> {
                title = c.getString(R.string.notification_title_intervention_updated)
                profile = bundle.getParcelable(KEY_CHILD_PROFILE)
                body = c.getString(R.string.notification_text_intervention_updated_for_child, bundle.getString(KEY_CENTER_NAME), profile!!.name)
            }

            PREDEFINED_INACTIVITY_CHILD -> {
                title = c.getString(R.string.notification_title_intervention_updated)
            }
        }
        // With an image URL, addRegular later swaps in a large icon loaded from it; without one,
        // only the text notification is posted.
        val center = Center.empty()
        if(center.image == null) {
            Utils.Log("Center image is null")
            addRegular(c, title, body, type, profile, R.mipmap.lunette_praise_circular)
        } else {
            Utils.Log("Center image url " + center.image)
            addRegular(c, title, body, type, profile, R.mipmap.lunette_praise_circular, center.image)
        }

    }

    /**
     * Removes the ongoing foreground notification; does nothing before init.
     */
    @JvmStatic
    fun cancelOngoing() {
        cancel(NOTIFICATION_FOREGROUND_ID)
    }

    /**
     * Removes the notification posted by addWithOptions.
     */
    fun cancelOption() {
        cancel(NOTIFICATION_OPTION_ID)
    }

    /**
     * The safe call makes cancelling before init a no-op.
     */
    private fun cancel(id: Int) {
        mNotificationManager?.cancel(id)
    }
}
