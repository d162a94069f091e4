/*
 * Shows the launch screen with a bouncing logo and asks SplashViewModel to check the app version,
 * first in onCreate and again each time the store returns with the STORE_ACTIVITY request code.
 * The view model's screen state and failures are observed as LiveData, and a Render carrying
 * NavigateToAccess replaces the whole task with AccessActivity. Upgrade dialogs send the user to
 * the store. Declining a necessary upgrade leads to a dialog that closes the app's activities.
 * Declining a recommended one goes on to checkAppType, which picks the access screen from the
 * application type stored in shared preferences.
 */
package org.drasalix.myopia.kotlin.presentation.splash

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.animation.Animation
import android.widget.ImageView
import androidx.lifecycle.Observer
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.bounce
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityChild
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityChildOptions
import org.drasalix.myopia.kotlin.presentation.access.AccessActivityOptions
import org.drasalix.myopia.kotlin.presentation.access.SplashViewModel

class SplashActivity : DrasaLixActivity() {

    companion object {

        /**
         * Request code for the store launch; onActivityResult matches it to run the version check
         * again once the user comes back from the store.
         */
        const val STORE_ACTIVITY: Int = 1

        fun newInstance(context: Context): Intent = Intent(context, SplashActivity::class.java)
    }

    /**
     * Koin resolves the view model lazily on first access and scopes it to this activity.
     */
    private val mViewModel: SplashViewModel by viewModel()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for any other request code are ignored, so only a return from the store restarts
        // the check.
        when (requestCode) {
            STORE_ACTIVITY -> {
                checkAppVersion()
            } else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setUpView()
        // Observers are attached here, before the first version check below.
        initializeObservers()

        checkAppVersion()
    }

    private fun initializeObservers() {
        mViewModel.getState().observe(this, Observer { updateUI(it) })
        mViewModel.failure.observe(this, Observer { handleErrors(it) })
    }

    private fun updateUI(state: ScreenState<SplashScreenState>) {
        // Loading renders nothing, so the splash and its animation simply stay on screen.
        when(state) {
            is ScreenState.Loading -> {}
            is ScreenState.Render -> renderScreenState(state.renderState)
        }
    }

    private fun renderScreenState(renderState: SplashScreenState) {
        when(renderState) {
            SplashScreenState.NavigateToAccess -> {
                // CLEAR_TASK together with NEW_TASK removes the splash from the back stack, so
                // Back from the access screen does not return here.
                startActivity(Intent(this, AccessActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /** Starts the endless bounce animation of the splash logo, if the logo is present */
    private fun setUpView() {
        findViewById<ImageView>(R.id.splash_logo)?.bounce(resources.displayMetrics, Animation.INFINITE, 750)
    }

    /** Check if the App Version of Myopia (publish in the google play store are ok */
    private fun checkAppVersion() {
        try {

            // A NameNotFoundException is only logged; no state is rendered, so the splash remains
            // visible with no navigation.
            mViewModel.checkAppVersion()

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * SHOW RECOMMENDED UPDATE
     */
    private fun showRecommendedUpgrade() {
        // Accepting opens the store; declining still lets the app continue through checkAppType.
        StyledDialog(this, 1, Runnable { openMarket() }, Runnable { checkAppType() },
                getString(R.string.splash_recommended_upgrade_title),
                getString(R.string.splash_recommended_upgrade_message),
                getString(R.string.splash_recommended_upgrade_positive),
                getString(R.string.splash_recommended_upgrade_negative))
    }

    /**
     * SHOW NECESSARY UPDATE
     */
    private fun showNecessaryUpgrade() {
        // Unlike the recommended dialog, declining here does not continue into the app but shows
        // the rejection dialog.
        StyledDialog(this, 1, Runnable { openMarket() }, Runnable { showNecessaryUpgradeRejected() },
                getString(R.string.splash_necessary_upgrade_title),
                getString(R.string.splash_necessary_upgrade_message),
                getString(R.string.splash_necessary_upgrade_positive),
                getString(R.string.splash_necessary_upgrade_negative))
    }

    /**
     * NECESSARY UPDATE HAS BEEN REJECTED. INFORM THE USER AND CLOSE THE APP
     */
    private fun showNecessaryUpgradeRejected() {
        // Its single button calls finishAffinity, which finishes this activity and the ones below
        // it in the same task.
        StyledDialog(this, 1, Runnable { finishAffinity() },
                getString(R.string.splash_necessary_upgrade_title),
                getString(R.string.splash_necessary_upgrade_message),
                getString(R.string.splash_necessary_upgrade_positive))
    }

    /** open the market so the user can download the new version */
    private fun openMarket(){
        try {
            // The market scheme needs a store app to handle it. If none is installed,
            // ActivityNotFoundException falls back to the web URL with the same request code.
            startActivityForResult(Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageName)), STORE_ACTIVITY)
        }
        catch (anfe: android.content.ActivityNotFoundException) {
            startActivityForResult(Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + packageName)), STORE_ACTIVITY)
        }

    }

    //FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK clears the existing task
    // so the started activity becomes the root of a new one
    private fun checkAppType() {

        // PARENT and YOUNG both open AccessActivity and CHILD opens AccessActivityChild. Each
        // forwards the launch intent's dataString.
        when (App.sharedPreferencesManager.applicationType) {
            ApplicationType.PARENT -> {
                startActivity(AccessActivity.newInstance(this, AccessActivityOptions(stringData = intent.dataString)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            ApplicationType.YOUNG -> {
                startActivity(AccessActivity.newInstance(this, AccessActivityOptions(stringData = intent.dataString)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            ApplicationType.CHILD -> {
                startActivity(AccessActivityChild.newInstance(this, AccessActivityChildOptions(stringData = intent.dataString)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            ApplicationType.NOT_DEFINED -> {

                // When NOT_DEFINED and the current profile code is non-zero, PARENT is saved, so
                // later launches take the PARENT branch directly. Otherwise AccessActivity opens
                // with no options and the dataString is not passed on.
                if(App.currentProfile.code != 0) {
                    App.sharedPreferencesManager.applicationType = ApplicationType.PARENT
                    startActivity(AccessActivity.newInstance(this, AccessActivityOptions(stringData = intent.dataString)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                else {
                    startActivity(Intent(this, AccessActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
    }

    private fun handleErrors(failure: Failure?) {

    }

    override fun isConnected() {}

    override fun isDisconnected() {}

}
