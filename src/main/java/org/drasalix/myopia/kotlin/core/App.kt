/*
 * Sets up the process at launch and keeps app-wide state in companion fields that other code reads
 * directly. onCreate runs in a fixed order: preferences and localization first, then device data,
 * Koin, the values built from Koin and the locale, Parse, and last a process lifecycle observer.
 * The companion's lateinit fields are filled only by that run, so reading them before onCreate
 * finishes throws. The companion also has helpers to swap the current profile, save device data,
 * pick a center and start or stop the service watchdog.
 */
package org.drasalix.myopia.kotlin.core

import android.app.Application
import android.content.Context
import android.location.Location
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.Parse
import com.parse.ParseInstallation
import com.parse.ParsePush
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.drasalix.myopia.R
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.java.utils.Localization
import org.drasalix.myopia.java.utils.SharedPref
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.di.getDashboardModule
import org.drasalix.myopia.kotlin.di.getCenterModule
import org.drasalix.myopia.kotlin.di.getDataModule
import org.drasalix.myopia.kotlin.di.getNetworkModule
import org.drasalix.myopia.kotlin.di.getRetrofitModule
import org.drasalix.myopia.kotlin.di.getSocialLogin
import org.drasalix.myopia.kotlin.di.getUseCaseModule
import org.drasalix.myopia.kotlin.di.getUserModule
import org.drasalix.myopia.kotlin.di.getParentModule
import org.drasalix.myopia.kotlin.domain.models.Center
import org.drasalix.myopia.kotlin.domain.models.Profile
import org.drasalix.myopia.kotlin.domain.models.ServerSharedPreferencesManager
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.framework.ForegroundNotificationResponseListenerOwner
import org.drasalix.myopia.kotlin.framework.ForegroundOwner
import org.drasalix.myopia.kotlin.service.DrasaLixServiceWatchdog
import org.drasalix.myopia.kotlin.utils.Notifications

class App: Application(), KoinComponent {

    override fun onCreate() {
        super.onCreate()

        Utils.Log("App module onCreate()")

        // Must run before any SharedPref read below, including the device info check.
        SharedPref.init(applicationContext)
        Localization.init(applicationContext)

        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(this)

        //Firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)

        //CurrentDeviceCharacteristics
        if ((SharedPref.read("device_info", "") as CharSequence?).isNullOrEmpty()){
            // On first run, when nothing is stored under device_info, this builds fresh
            // characteristics, saves them and stores a new random UUID under UUID_APP. Later runs
            // load the saved ones instead.
            currentDeviceCharacteristics = DeviceCharacteristics(this)
            updateDeviceCharacteristics()
            SharedPref.write(UUID_APP, UUID.randomUUID().toString())
        }else
            currentDeviceCharacteristics = DeviceCharacteristics.load()

        //Notification Init
        Notifications.init(applicationContext)

        // Koin has to start here, before getKoin() fetches sharedPreferencesManager, which the
        // user, profile and center values then read from.
        startKoin {
            androidLogger()
            androidContext(this@App)
            modules(listOf(getRetrofitModule(), getNetworkModule(), getDataModule(), getUseCaseModule(), getUserModule(), getSocialLogin(), getCenterModule(), getDashboardModule(), getParentModule()))
        }

        //SharedPreferencesManager.
        sharedPreferencesManager = getKoin().rootScope.get()

        //Setting App data
        lastKnownCountry = Localization.gcl().country?.takeIf { it.isNotEmpty() } ?: "ES"
        // Wraps the coordinates from Localization in a Location. The country above falls back to
        // ES when the locale country is null or empty.
        lastKnownLocation = Location("drasaLixLocation").also {
            it.latitude = Localization.getLatLng().latitude
            it.longitude = Localization.getLatLng().longitude
        }
        // A missing stored account or profile becomes an empty one, so these fields are always set
        // after onCreate.
        currentUserAccount = sharedPreferencesManager.userDataAccount ?: UserAccount.empty()
        currentProfile = sharedPreferencesManager.currentProfile ?: Profile.empty()
        currentCenterList = sharedPreferencesManager.centerList

        //Setting up Parse
        setupParse()

        initLifeCycleOwner()
    }

    /**
     * Registers the observer on the whole-process lifecycle and also keeps it in appObserver for
     * other code to query.
     */
    private fun initLifeCycleOwner() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val owner = ForegroundNotificationResponseListenerOwner()
        appObserver = owner
        lifecycle.addObserver(owner)
    }

    /**
     * A parse.url system property, when set, overrides the server address from resources. The
     * local datastore is enabled.
     */
    private fun setupParse() {
        val config = Parse.Configuration.Builder(applicationContext)
            .applicationId(getString(R.string.back4app_app_id))
            .clientKey(applicationContext.resources.getString(R.string.back4app_client_key))
            .server(System.getProperty("parse.url") ?: getString(R.string.back4app_server_url))
            .enableLocalDataStore()
            .build()

        // Must come before getCurrentInstallation, which needs an initialized Parse.
        Parse.initialize(config)

        val installation: ParseInstallation = ParseInstallation.getCurrentInstallation()
        // Saved asynchronously. Only a successful save subscribes to the drasalix push channel,
        // and a failure is just printed with no retry.
        installation.saveInBackground { e ->
            if (e == null) {
                Log.i("parse", "installation correct")
                ParsePush.subscribeInBackground("drasalix");
            } else {
                e.printStackTrace()
            }
        }
    }


    companion object {

        /**
         * SupervisorJob keeps one failing child from cancelling the scope or its siblings. No
         * dispatcher is given, so launches default to Dispatchers.Default.
         */
        val applicationScope = CoroutineScope(SupervisorJob())

        // Keys for work workmanager works
        lateinit var workId: UUID

        //Key of the app uuid in shared preferences
        const val UUID_APP = "uuid_app"

        const val ARG_TAG = "DrasaLix"
        // sets if the app is on test mode without Firebase analytics
        const val testingWithoutAnalytics: Boolean = false
        // Firebase Analytics
        var firebaseAnalytics: FirebaseAnalytics? = null
        lateinit var currentDeviceCharacteristics: DeviceCharacteristics
        lateinit var sharedPreferencesManager: ServerSharedPreferencesManager
        lateinit var currentUserAccount: UserAccount
        lateinit var currentProfile: Profile
        lateinit var currentCenterList: List<Center>

        lateinit var lastKnownLocation: Location
        lateinit var lastKnownCountry: String

        lateinit var appObserver: ForegroundOwner

        /**
         * A null profile is ignored and the current one is kept.
         */
        fun updateCurrentProfile(profile: Profile?) {
            profile?.let {
                currentProfile = it
                Utils.Log("currentProfile set in App, name: ${it.name}")
            }
        }

        /**
         * JvmStatic lets Java call these as App.startServiceWatchdog(context) without going
         * through Companion.
         */
        @JvmStatic
        fun startServiceWatchdog(context: Context) = DrasaLixServiceWatchdog.enqueue(context)

        @JvmStatic
        fun stopServiceWatchdog(context: Context) = DrasaLixServiceWatchdog.cancel(context)

        /**
         * Needs currentDeviceCharacteristics to be set first, or the lateinit access throws.
         */
        fun updateDeviceCharacteristics() = currentDeviceCharacteristics.save()

        /**
         * Treats the first stored center as the most recent one. An empty list gives
         * Center.empty().
         */
        fun getMostRecentlyConnectedCenter(): Center {
            return if(currentCenterList.isNotEmpty()) currentCenterList.first() else Center.empty()
        }
    }
}
