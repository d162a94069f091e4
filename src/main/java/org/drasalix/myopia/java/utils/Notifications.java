/*
 * Builds and posts the app's local notifications through one NotificationManager kept in static
 * state, so init must run first; until a manager is stored, the foreground builder returns null
 * and every post or cancel does nothing. On Android O and later, init also creates two channels: a
 * quiet low-importance one for the ongoing service notification and a default-importance one for
 * all other messages. The ongoing notification always uses one fixed id, so each update replaces
 * it, and option prompts and predefined messages each reuse a fixed id of their own, while
 * showRegular gives every message a fresh id from a counter. Each notification's tap target is
 * chosen from the app type, the current profile and bundle extras, and reaches the home activities
 * as intent extras.
 */
package org.drasalix.myopia.java.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;
import org.drasalix.myopia.R;
import org.drasalix.myopia.kotlin.core.App;
import org.drasalix.myopia.kotlin.domain.models.ApplicationType;
import org.drasalix.myopia.kotlin.domain.models.Center;
import org.drasalix.myopia.kotlin.domain.models.Profile;
import org.drasalix.myopia.kotlin.presentation.center.directory.CenterDirectoryFragmentViewModel;
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome;
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild;

/**
 * Class Notifications to manage local notifications.
 */
public class Notifications {

    private static final Lazy<CenterDirectoryFragmentViewModel> mCenterVM = KoinJavaComponent.inject(CenterDirectoryFragmentViewModel.class);

    public static final String ARG_HOME = "homeActivity";
    /**
     * Bundle keys that showRegular and addWithOptions read; if KEY_ARG is missing or null,
     * showRegular routes as ARG_HOME, and a missing KEY_ACTION is read as ACTION_NONE.
     */
    public static final String KEY_ACTION = "action";
    public static final String KEY_BODY = "body";
    public static final String KEY_ARG = "arg";
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";

    public static final String KEY_CHILD_PROFILE_NAVIGATION = "navigateToChildProfile";
    /**
     * Used both as the notify id of the ongoing notification and as the request code of its
     * PendingIntent, so each rebuild replaces the shown notification and its tap intent.
     */
    public static final int NOTIFICATION_FOREGROUND_ID = 17544;
    private static final int NOTIFICATION_OPTION_ID = 37654;
    /**
     * Selects the title, icon and extras in buildForeground's switch; a value outside 0 to 6
     * matches no case and leaves the title and small icon unset.
     */
    public static final int TYPE_ONGOING_INIT = 0;
    public static final int TYPE_ONGOING_DISABLED = 1;
    public static final int TYPE_ONGOING_ENABLED_FULL = 2;
    public static final int TYPE_ONGOING_ENABLED_TIME = 3;
    public static final int TYPE_ONGOING_ENABLED_LENDING = 4;
    public static final int TYPE_ONGOING_ENABLED_AWAITING_WAKE = 5;
    public static final int TYPE_ONGOING_ENABLED_AWAITING_CAMERA = 6;
    public static final String OPTION_APPOINTMENT = "argAppointment";
    public static final String NAVIGATE_TO_PROFILE_DETAILS = "navigateToProfileDetails";
    public static final String NAVIGATE_TO_CHILD_PROFILE_DETAILS = "navigateToChildProfileDetails";
    public static final String KEY_CENTER_NAME = "key_center_name";
    public static final String KEY_CENTER_CODE = "key_center_code";
    public static final String KEY_CHILD_PROFILE = "key_child_profile";
    public static final String KEY_CHILD_NAME = "key_child_name";
    public static final String SHOW_REVIEW = "showNativeReviewDialog";
    public static final String SHOW_DOZE_EXPLANATION_DIALOG = "showDozeExplanationDialog";
    public static final String ARG_PROFILE = "profileDetailActivity";
    public static final String ARG_CENTER_OPTION = "argCenterOption";
    public static final String ARG_ACTION = "argAction";
    public static final String ARG_CENTER = "centerDirectoryFragment";
    public static final String ARG_CENTER_ACTION = "centerActionToShow";
    public static final String CENTER_OPTION = "centerOptionToShow";
    /**
     * Codes that showRegular reads from KEY_ACTION and passes on unchanged as the ARG_ACTION or
     * centerNavigationExtra extra.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SHOW_APPOINTMENT = 1;
    public static final int  ACTION_SHOW_EYE_CHECKS = 2;
    public static final int  ACTION_SHOW_CHAT = 2;
    public static final int ACTION_SHOW_VISUAL_ACUITY = 3;
    public static final int ACTION_SHOW_MYOPIA = 4;
    public static final int ACTION_SHOW_PRESBYOPIA = 5;
    public static final int ACTION_SHOW_REVIEW = 6;
    public static final int ACTION_PROFILE_HABITS = 7;

    /**
     * Types for showPredefined; the two configuration types also bypass addRegular's
     * repeated-title check.
     */
    public static final int PREDEFINED_CHANGED_CONFIGURATION = 1;
    public static final int PREDEFINED_CHANGED_CONFIGURATION_CHILD = 2;
    public static final int PREDEFINED_INACTIVITY_CHILD = 3;

    /**
     * Starts at 0 and is post-incremented for each showRegular post, so every such message gets
     * its own id instead of replacing the last one; past Integer.MAX_VALUE it wraps to negative
     * ids.
     */
    private static int NOTIFICATION_ID;
    private static final String NOTIFICATION_FOREGROUND_CHANNEL_ID = "DrasaLix1";
    private static String foregroundChannelName;
    private static String foregroundChannelDescription;
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "DrasaLix2";
    private static String defaultChannelName;
    private static String defaultChannelDescription;
    private static final int NOTIFICATION_DEFAULT_ID = 27664;
    /**
     * Title of the last notification addRegular posted; init sets it to an empty string so the
     * equals check in addRegular never meets null.
     */
    private static String mostRecentRegularTitle;

    /**
     * Stays null until init obtains the system service; every method tests it before building or
     * posting anything.
     */
    private static android.app.NotificationManager mNotificationManager;

    private Notifications() {}

    /**
     * The null check makes repeated calls cheap no-ops, but if getSystemService returned null, the
     * next call runs the whole setup again.
     */
    public static void init(Context context) {
        if (mNotificationManager == null) {
            mostRecentRegularTitle = "";
            foregroundChannelName = context.getString(R.string.notification_foreground_name);
            foregroundChannelDescription = context.getString(R.string.notification_foreground_description);
            defaultChannelName = context.getString(R.string.notification_default_name);
            defaultChannelDescription = context.getString(R.string.notification_default_description);

            // Channel names and descriptions must already be loaded above, because
            // createNotificationChannels reads those static fields.
            mNotificationManager = context.getSystemService(android.app.NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
                createNotificationChannels(mNotificationManager);
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannels(android.app.NotificationManager notificationManager) {
        // Create notification channels
        NotificationChannel foregroundServiceChannel = new NotificationChannel(NOTIFICATION_FOREGROUND_CHANNEL_ID, foregroundChannelName,
                NotificationManager.IMPORTANCE_LOW);
        foregroundServiceChannel.setDescription(foregroundChannelDescription);
        // Clearing sound and lights and hiding the badge keeps the always-present service
        // notification silent on every update.
        foregroundServiceChannel.setSound(null, null);
        foregroundServiceChannel.enableLights(false);
        foregroundServiceChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(foregroundServiceChannel);

        NotificationChannel defaultChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        defaultChannel.setDescription(defaultChannelDescription);
        notificationManager.createNotificationChannel(defaultChannel);
    }

    /**
     * Passing 0 for both metrics makes the three-argument builder skip the metrics text.
     */
    public static Notification buildForegroundServiceOngoingNotification(Context c, int type) {
        return buildForegroundServiceOngoingNotification(c, type, 0f, 0f);
    }

    public static Notification buildForegroundServiceOngoingNotification(Context c, int type, float screenTimeMin, float faceDeviceDistance) {
        Notification foregroundServiceNotification = null;
        if (mNotificationManager != null) {
            Intent activityIntent;

            final String REQUEST_FROM_FC_NOTIFICATION = "navigationExtra";
            // Child app installs always open the child home screen; otherwise the lending type
            // opens the child screen in lending mode, and every other type opens ActivityHome
            // asking for the profile details.
            if (App.sharedPreferencesManager.getApplicationType() == ApplicationType.CHILD) {
                activityIntent = ActivityHomeChild.Companion.newIntent(c);
            } else if (type == TYPE_ONGOING_ENABLED_LENDING) {
                activityIntent = ActivityHomeChild.Companion.newIntent(c, ActivityHomeChild.MODE_LENDING);
            } else {
                activityIntent = new Intent(c, ActivityHome.class);
                activityIntent.putExtra(REQUEST_FROM_FC_NOTIFICATION, NAVIGATE_TO_PROFILE_DETAILS);
            }
            // With CLEAR_TOP and SINGLE_TOP, an instance of the target activity already in the
            // task is brought forward and handed the new intent instead of a fresh instance being
            // stacked.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, NOTIFICATION_FOREGROUND_CHANNEL_ID)
                    .setColor(ContextCompat.getColor(c, R.color.primary))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true);

            // This runs before the PendingIntent is created, so extras added here, as in the
            // awaiting-wake case, are carried by the tap intent.
            switch(type) {
                case TYPE_ONGOING_INIT: {
                    notificationBuilder.setContentTitle(c.getString(R.string.notification_title_foreground));
                    notificationBuilder.setSmallIcon(R.drawable.svg_paused);
                    break;
                }
                case TYPE_ONGOING_DISABLED: {
                    notificationBuilder.setContentTitle(c.getString(R.string.notification_title_protection_disabled));
                    notificationBuilder.setSmallIcon(R.drawable.svg_stopped);
                    break;
                }
                case TYPE_ONGOING_ENABLED_FULL: {
                    notificationBuilder.setContentTitle(c.getString(R.string.notification_title_protection_enabled));
                    notificationBuilder.setSmallIcon(R.drawable.svg_enable);
                    break;
                }
                case TYPE_ONGOING_ENABLED_TIME: {
                    notificationBuilder.setContentTitle(c.getString(R.string.notification_title_protection_enabled_twenty));
                    notificationBuilder.setSmallIcon(R.drawable.svg_enable);
                    break;
                }
                case TYPE_ONGOING_ENABLED_LENDING: {
                    notificationBuilder.setContentTitle(c.getString(R.string.notification_title_lending_started));
                    notificationBuilder.setSmallIcon(R.drawable.svg_enable);
                    break;
                }
                case TYPE_ONGOING_ENABLED_AWAITING_WAKE: {
                    notificationBuilder.setContentTitle(c.getString(R.string.notification_title_awaiting_wake));
                    notificationBuilder.setContentText(c.getString(R.string.notification_text_awaiting_wake));
                    // Overwrites the profile-details value set above under the same extra key, so
                    // tapping opens the doze explanation instead.
                    activityIntent.putExtra(REQUEST_FROM_FC_NOTIFICATION, SHOW_DOZE_EXPLANATION_DIALOG);
                    notificationBuilder.setSmallIcon(R.drawable.svg_paused);
                    break;
                }
                case TYPE_ONGOING_ENABLED_AWAITING_CAMERA: {
                    notificationBuilder.setContentTitle(c.getString(R.string.notification_title_camera_busy));
                    notificationBuilder.setSmallIcon(R.drawable.svg_paused);
                    break;
                }
            }

            // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and target and
            // swaps in the newest extras, so a type change also changes where a tap leads.
            PendingIntent pendingIntent = PendingIntent.getActivity(c, NOTIFICATION_FOREGROUND_ID,
                    activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

            // Both values must be non-zero. For example, a distance of 350 and 12.5 minutes are
            // formatted as 35.0 and 12.5; this text replaces any content text a case set above.
            if (screenTimeMin != 0f && faceDeviceDistance != 0f) {
                notificationBuilder.setContentText(String.format(c.getString(R.string.service_notification_text),
                        faceDeviceDistance / 10f,
                        screenTimeMin));
            }

            foregroundServiceNotification = notificationBuilder.build();
        }
        return foregroundServiceNotification;
    }

    public static void updateForegroundServiceOngoingNotification(Context c, int type) {
        updateForegroundServiceOngoingNotification(c, type, 0f, 0f);
    }

    /**
     * Builds the notification and posts it under the fixed foreground id, replacing the one the
     * service is showing; nothing is posted when the builder returns null.
     */
    public static void updateForegroundServiceOngoingNotification(Context c, int type, float screenTime, float faceDeviceDistance) {
        Notification foregroundServiceNotification = buildForegroundServiceOngoingNotification(c, type, screenTime, faceDeviceDistance);

        if (mNotificationManager != null && foregroundServiceNotification != null) {
            mNotificationManager.notify(NOTIFICATION_FOREGROUND_ID, foregroundServiceNotification);
        }
    }

    private static void addRegular(Context context, String title, String content, int type, Profile childProfile, int iconLoad){
        addRegular(context, title, content, type, childProfile, iconLoad, null);

    }

    /**
     * Posts a message under the fixed default id, so each post replaces the previous one. A
     * message whose title equals the last posted title is dropped unless its type is one of the
     * configuration types; when urlString is non-null, the same notification is posted again with
     * a downloaded large icon.
     */
    private static void addRegular(Context context, String title, String content, int type, Profile childProfile, int iconLoad, String urlString) {
        if (mNotificationManager != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID);
            mBuilder.setColor(ContextCompat.getColor(context, R.color.primary));
            Intent activityIntent = new Intent(context, ActivityHome.class);
            // For example, once a post has stored a title, a PREDEFINED_INACTIVITY_CHILD message
            // with the same title is skipped, while a configuration-type message is always shown.
            if(!mostRecentRegularTitle.equals(title) ||  type == PREDEFINED_CHANGED_CONFIGURATION || type == PREDEFINED_CHANGED_CONFIGURATION_CHILD)
            {
                mBuilder.setContentTitle(title)
                        .setSmallIcon(R.drawable.svg_confirm)
                        .setContentText(content)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);

                Intent childIntent = new Intent(context, ActivityHome.class);
                childIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (type == PREDEFINED_CHANGED_CONFIGURATION) {
                    childIntent.putExtra("navigationExtra", NAVIGATE_TO_PROFILE_DETAILS);
                    // Request code 0 with FLAG_UPDATE_CURRENT is also used for ActivityHome
                    // intents in showRegular; PendingIntents match on target and flags but not
                    // extras, so the newest extras apply to any shown notification sharing that
                    // PendingIntent.
                    mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, childIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                } else if (type == PREDEFINED_CHANGED_CONFIGURATION_CHILD) {
                    // Only a parent profile with a child profile supplied gets a tap target;
                    // otherwise the notification carries no content intent.
                    if (childProfile != null && App.currentProfile.isParentProfile()) {
                        childIntent.putExtra("navigationExtra", NAVIGATE_TO_CHILD_PROFILE_DETAILS);
                        childIntent.putExtra(KEY_CHILD_PROFILE_NAVIGATION, childProfile);
                        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, childIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                }

                // The notification is posted here first, without waiting for the image; the Glide
                // callback below only adds the large icon.
                mNotificationManager.notify(NOTIFICATION_DEFAULT_ID, mBuilder.build());

                if (urlString != null) {
                    // The Glide load is started from a main-thread post; the bitmap then arrives
                    // asynchronously in onResourceReady.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        Glide.with(context)
                                .asBitmap()
                                .load(urlString)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // Reuses the same builder and id, so the shown
                                        // notification is updated in place with the downloaded
                                        // bitmap rather than a second one being added.
                                        mBuilder.setLargeIcon(resource);
                                        mNotificationManager.notify(NOTIFICATION_DEFAULT_ID, mBuilder.build());
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                        // Nothing to release here
                                    }
                                });
                    });
                }

                // The title is recorded right after the first post, before any image finishes
                // loading, so the duplicate check works at once.
                mostRecentRegularTitle = title;
            }
        }
    }

    /**
     * Shows a yes/no prompt under one fixed id, so a new prompt replaces the previous one until
     * cancelOption removes it. The title and body come from KEY_TITLE and KEY_BODY in messageData;
     * the positive action uses the caller's text and PendingIntent, and the negative one uses the
     * reject string.
     */
    public static void addWithOptions(Application app, Bundle messageData, Integer idNotificationPush, PendingIntent positiveOption, PendingIntent negativeOption, String positiveText) {
        String title = messageData.getString(KEY_TITLE);
        String message = messageData.getString(KEY_BODY);

        if (mNotificationManager != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app, NOTIFICATION_DEFAULT_CHANNEL_ID);
            mBuilder.setColor(ContextCompat.getColor(app, R.color.primary));
            mBuilder.setContentTitle(title)
                    .setSmallIcon(R.drawable.svg_question)
                    .setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher_round))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .addAction(new NotificationCompat.Action(R.drawable.svg_confirm, positiveText, positiveOption))
                    .addAction(new NotificationCompat.Action(R.drawable.svg_stopped, app.getString(R.string.reject), negativeOption));

            // Below Android O, priority decides how prominently the prompt is shown; from O on,
            // the default channel's importance applies instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            mNotificationManager.notify(NOTIFICATION_OPTION_ID, mBuilder.build());
        }
    }

    /**
     * Posts a push-style message under a new id each time, with the tap target chosen from
     * KEY_ARG, KEY_ACTION and KEY_ID. A missing id reads as 0.
     */
    public static void showRegular(Context c, Bundle extras) {
        String title = extras.getString(KEY_TITLE);
        String message = extras.getString(KEY_BODY);
        // Bundle.getString with a default also returns ARG_HOME when the key maps to null, so the
        // switch below always receives a non-null string.
        String arg = extras.getString(KEY_ARG, ARG_HOME);
        int action = extras.getInt(KEY_ACTION, ACTION_NONE);
        int id = extras.getInt(KEY_ID);

        if (mNotificationManager != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, NOTIFICATION_DEFAULT_CHANNEL_ID);
            mBuilder.setColor(ContextCompat.getColor(c, R.color.primary));
            mBuilder.setContentTitle(title)
                    .setSmallIcon(R.drawable.svg_confirm)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);

            // Add intent
            Intent intentNotify;
            // Non-parent profiles always open the child home screen, whatever KEY_ARG holds.
            if (!App.currentProfile.isParentProfile()) {
                intentNotify = new Intent(c, ActivityHomeChild.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pendingIntent);
            } else {
                switch (arg) {
                    case ARG_PROFILE:
                        intentNotify = new Intent(c, ActivityHome.class);
                        intentNotify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // An id of 0 means the current user's own profile details.
                        if (id == 0) {
                            intentNotify.putExtra("navigationExtra", NAVIGATE_TO_PROFILE_DETAILS);
                        } else {
                            // Looks for the profile whose code equals id: a parent profile opens
                            // the profile details, and a child profile opens child details and
                            // carries the profile. With no match, no navigation extra is set, and
                            // with several matches the last one wins.
                            for (Profile p : App.currentUserAccount.getAccounts()) {
                                if (p.getCode() == id) {
                                    if (p.isParentProfile()) {
                                        intentNotify.putExtra("navigationExtra", NAVIGATE_TO_PROFILE_DETAILS);
                                    } else {
                                        intentNotify.putExtra("navigationExtra", NAVIGATE_TO_CHILD_PROFILE_DETAILS);
                                        intentNotify.putExtra(KEY_CHILD_PROFILE_NAVIGATION, p);
                                    }
                                }
                            }
                        }
                        // The action code is attached in every ARG_PROFILE path, including when no
                        // profile matched.
                        intentNotify.putExtra(ARG_ACTION, action);
                        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pendingIntent);
                        break;


                    case ARG_CENTER:
                        intentNotify = new Intent(c, ActivityHome.class);
                        intentNotify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The center extras are attached for action 1 or 2, or whenever the bundle
                        // holds an id key. For example, action 0 with no id attaches only the
                        // directory navigation extras.
                        if (action == ACTION_SHOW_CHAT || action == ACTION_SHOW_APPOINTMENT || extras.containsKey("id")) {
                            intentNotify.putExtra("centerNavigationExtra", action);
                            intentNotify.putExtra("centerNavigationCode", id);
                        }
                        intentNotify.putExtra("navigationExtra", ARG_CENTER);
                        intentNotify.putExtra("centerNavigationFromNotification", "fromNotification");
                        PendingIntent pendingIntentDirectory = PendingIntent.getActivity(c, 0, intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pendingIntentDirectory);
                        break;

                    case ARG_HOME:
                        intentNotify = new Intent(c, ActivityHome.class);
                        // Only ACTION_SHOW_REVIEW adds a navigation extra; any other action just
                        // opens ActivityHome.
                        if (action == ACTION_SHOW_REVIEW) {
                            intentNotify.putExtra("navigationExtra", SHOW_REVIEW);
                        }
                        PendingIntent pendingIntentIntervention = PendingIntent.getActivity(c, 0, intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pendingIntentIntervention);
                        break;

                    // An unknown KEY_ARG attaches no content intent.
                    default:
                        break;
                }
            }

            // Post-increment posts under the current counter value and then advances it.
            mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());
        }
    }

    /**
     * Builds the title and message for one of the predefined types and hands them to addRegular.
     * For an unknown type, both stay empty strings.
     */
    public static void showPredefined(Context c, int type, Bundle data){
        String title = "";
        String message = "";
        int idNotificationPush = R.mipmap.lunette_praise_circular;

        Profile profileID = null;

        if(type == PREDEFINED_CHANGED_CONFIGURATION) {
            title = c.getString(R.string.notification_title_intervention_updated);
            message = c.getString(R.string.notification_text_intervention_updated, data.getString(KEY_CENTER_NAME));
        } else if(type == PREDEFINED_CHANGED_CONFIGURATION_CHILD) {
            title = c.getString(R.string.notification_title_intervention_updated);
            // The child profile is read as a Parcelable under KEY_CHILD_PROFILE, and its name
            // fills the message, so this type needs that entry in data.
            profileID = data.getParcelable(KEY_CHILD_PROFILE);
            message = c.getString(R.string.notification_text_intervention_updated_for_child, data.getString(KEY_CENTER_NAME), profileID.getName());
        } else if(type == PREDEFINED_INACTIVITY_CHILD) {
            title = c.getString(R.string.notification_title_intervention_updated);
            message = "";
        }

        // The image URL is read from the center built by Center.Companion.empty(); a null URL
        // takes the overload without image loading.
        Center center = Center.Companion.empty();
        if(center.getImageURL() == null) {
            Utils.Log("Center image is null");
            addRegular(c, title, message, type, profileID, idNotificationPush);
        } else{
            Utils.Log("Center image url " + center.getImageURL());
            addRegular(c, title, message, type, profileID, idNotificationPush, center.getImageURL());
        }
    }

    /**
     * Removes the service notification by its fixed id.
     */
    public static void cancelOngoing() {
        cancel(NOTIFICATION_FOREGROUND_ID);
    }

    /**
     * Removes the yes/no prompt posted by addWithOptions.
     */
    public static void cancelOption() {
        cancel(NOTIFICATION_OPTION_ID);
    }

    /**
     * Does nothing before init has stored a manager.
     */
    private static void cancel(int idNotification) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(idNotification);
        }
    }
}
