/*
 * A camera QR-scanning screen that reads a code and handles it according to the scan mode passed
 * in the launching intent. In child mode a dot-separated payload becomes a UserAccount and a
 * profile request. In supervisor mode a slash-separated link, optionally limited to a time window,
 * becomes a supervisor assignment. The view model's state, failure and broadcast LiveData drive
 * the loader, the crosshair tint and navigation. An AtomicBoolean lets only one read be handled at
 * a time; rejected input and every failure clear it so scanning can resume.
 */
package org.drasalix.myopia.kotlin.presentation.barscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.dlazaro66.qrcodereaderview.QRCodeReaderView

import java.util.concurrent.atomic.AtomicBoolean

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.drasalix.myopia.R
import org.drasalix.myopia.java.data.DeviceCharacteristics
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.App
import org.drasalix.myopia.kotlin.core.Failure
import org.drasalix.myopia.kotlin.core.ScreenState
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.ApplicationType
import org.drasalix.myopia.kotlin.domain.models.UriActions
import org.drasalix.myopia.kotlin.domain.models.UserAccount
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.presentation.DrasaLixActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity
import org.drasalix.myopia.kotlin.presentation.home.ActivityHomeChild

class BarScanActivity : DrasaLixActivity(), QRCodeReaderView.OnQRCodeReadListener {

    private val mViewModel: BarScanActivityViewModel by viewModel()
    private lateinit var viewType: ViewTypeScan
    /**
     * Set by compareAndSet when a read is accepted and cleared on each rejection path and in
     * handleErrors. Render states never clear it, so once one arrives, further reads are dropped.
     */
    private val isProcessing = AtomicBoolean(false)

    /**
     * Chooses which parser onQRCodeRead uses: handleQRChild or handleQRSupervisor.
     */
    enum class ViewTypeScan {
        ChildScan,
        SupervisorScan
    }

    companion object {
        const val ARG_VIEW_TYPE = "viewType"
        const val ARG_SUPERVISOR_ASSIGNED = "supervisorAssigned"

        /**
         * The enum is stored as a Serializable extra, and onCreate reads it back with
         * getSerializableExtra.
         */
        fun newIntent(context: Context, typeScan : ViewTypeScan) : Intent {
            val intent = Intent(context, BarScanActivity::class.java)
            intent.putExtra(ARG_VIEW_TYPE, typeScan)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of another type, falls back to ChildScan.
        viewType = intent.getSerializableExtra(ARG_VIEW_TYPE) as? ViewTypeScan ?: ViewTypeScan.ChildScan

        setContentView(R.layout.activity_bar_scan)
        findViewById<ButtonCircular>(R.id.bt_qr_explanation).setOnClickListener {
            // The Runnable given to the dialog shares the store URL as plain text through a system
            // chooser.
            StyledDialog(this, 1, Runnable {
                val shareText: String = getString(R.string.app_google_play_url)
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, shareText)
                intent.type = "text/plain"
                val chooserIntent =
                    Intent.createChooser(intent, getString(R.string.share_app_link, "DrasaLix"))
                startActivity(chooserIntent)
            }, null, getString(R.string.how_it_works), getText(R.string.qr_scan_explanation_dialog_text), getString(R.string.get_app), getString(R.string.close))
        }
        initStates()
        initListeners()
        configureQR()
        configureToolbar()
        // Keeps the progress bar hidden until the view model reports Loading.
        hideLoader()
    }

    private fun configureToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar_access))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("")
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it opens AccessActivity instead of
     * simply finishing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun configureQR() {
        // Turns on decoding, autofocus every 1000 ms, the torch and the back camera; the preview
        // itself starts only in onResume.
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).invalidate()
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).setOnQRCodeReadListener(this)
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).setQRDecodingEnabled(true)
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).setAutofocusInterval(1000L)
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).setTorchEnabled(true)
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).setBackCamera()
    }

    private fun initStates() {
        mViewModel.state.observe(this, Observer {
            it.let { barScanState ->
                updateUI(barScanState)
            }
        })
        mViewModel.failure.observe(this, Observer {
            it.let { error ->
                handleErrors(error)
            }
        })
    }

    private fun initListeners() {
        // Each broadcast event's intent is sent through the application context rather than the
        // activity.
        mViewModel.broadcast.observe(this, Observer { eventLiveData ->
            eventLiveData.let { busEvent ->
                applicationContext.sendBroadcast(busEvent.intent)
            }
        })
    }

    /**
     * Clears the loader and the green tint set during Loading. NullResult and NetworkConnection
     * also erase the stored user account. NoConfiguration stops the camera and opens the child
     * home screen in a cleared task. Any other failure only reopens the gate.
     */
    private fun handleErrors(error: Failure) {
        hideLoader()
        findViewById<ImageView>(R.id.iv_qr_crosshairs)?.colorFilter = null
        when (error) {
            is Failure.NullResult -> {
                App.sharedPreferencesManager.userDataAccount = null
                Toast.makeText(this, getString(R.string.username_null), Toast.LENGTH_SHORT).show()
            }
            is Failure.NetworkConnection -> {
                App.sharedPreferencesManager.userDataAccount = null
                Toast.makeText(this, getString(R.string.status_offline), Toast.LENGTH_SHORT).show()
            }
            is GetProfessionalConfiguration.NoConfiguration -> {
                findViewById<QRCodeReaderView>(R.id.qrDecoderView).stopCamera()
                val intent = ActivityHomeChild.newIntent(this)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            else -> {}
        }
        // Runs for every failure type, so the next scan is accepted after any error.
        isProcessing.set(false)
    }

    /**
     * ProfileSelected chains a configuration request using App.currentUserAccount and
     * App.currentProfile codes. ShowConfiguration moves to the child home screen.
     * SupervisorAssigned returns RESULT_OK with ARG_SUPERVISOR_ASSIGNED set to true to the caller.
     */
    private fun renderScreenState(renderState: BarScanActivityScreenState) {
        hideLoader()
        findViewById<ImageView>(R.id.iv_qr_crosshairs)?.colorFilter = null
        when (renderState) {
            is BarScanActivityScreenState.ProfileSelected -> {
                mViewModel.getProfileConfiguration(
                    App.currentUserAccount.code,
                    App.currentProfile.code
                )
            }
            is BarScanActivityScreenState.ShowConfiguration -> {
                // With profile code 0 the screen stays open and the processing flag stays set.
                if (App.currentProfile.code != 0) {
                    findViewById<QRCodeReaderView>(R.id.qrDecoderView).stopCamera()
                    val intent = ActivityHomeChild.newIntent(this)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
            is BarScanActivityScreenState.SupervisorAssigned -> {
                val intent = Intent()
                intent.putExtra(ARG_SUPERVISOR_ASSIGNED, true)

                this.setResult(Activity.RESULT_OK, intent)
                finish()
                findViewById<QRCodeReaderView>(R.id.qrDecoderView).stopCamera()
            }
        }
    }

    /**
     * Loading multiplies the crosshair image by green and shows the progress bar; Render hands the
     * inner state to renderScreenState.
     */
    private fun updateUI(barScanState: ScreenState<BarScanActivityScreenState>) {
        when (barScanState) {
            is ScreenState.Render -> {
                renderScreenState(barScanState.renderState)
            }
            is ScreenState.Loading -> {
                findViewById<ImageView>(R.id.iv_qr_crosshairs)?.setColorFilter(
                    ContextCompat.getColor(this, R.color.green),
                    PorterDuff.Mode.MULTIPLY
                )
                showLoader()
            }
        }
    }

    private fun showLoader() {
        findViewById<ProgressBar>(R.id.progressBar).show()
    }

    private fun hideLoader() {
        findViewById<ProgressBar>(R.id.progressBar).hide()
    }

    override fun onQRCodeRead(text: String?, points: Array<PointF>?) {
        // Only the read that flips the flag from false to true is handled; reads arriving while it
        // is true are ignored.
        if (isProcessing.compareAndSet(false, true)) {
            val result = text ?: return

            when (viewType) {
                ViewTypeScan.ChildScan -> {
                    handleQRChild(result)
                }
                ViewTypeScan.SupervisorScan -> {
                    handleQRSupervisor(result)
                }
            }
        }
    }

    /**
     * Dot-separated payload of 3 or 5 parts. "12.abc.34" gives account code and user code 12,
     * secret "abc" and profile 34. Any fourth and fifth parts are ignored.
     */
    private fun handleQRChild(result: String) {
        // For example, "12.abc" splits into 2 parts and is rejected at once, while "12.abc.34.x.y"
        // splits into 5 parts and its last two parts are not used.
        val separators = result.split(".")
        if (separators.size == 5 || separators.size == 3) {
            // A non-numeric first or third part throws NumberFormatException, and the catch
            // reopens the gate.
            try {
                var account = UserAccount(
                    code = separators[0].toInt(),
                    userCode = separators[0].toInt(),
                    email = String.empty(),
                    avatar = String.empty(),
                    firstname = String.empty(),
                    lastname = String.empty(),
                    secret = separators[1],
                    accounts = listOf()
                )
                // The account is given to the view model before the profile request. If the
                // profile part later fails to parse, the account has already been set.
                mViewModel.setAccount(account)
                val profileId = separators[2].toInt()
                mViewModel.getFullProfile(
                    profileCode = profileId,
                    deviceInfo = DeviceCharacteristics.load().simpleJSON
                )

            } catch (e: Exception) {
                isProcessing.set(false)
            }
        }
        else {
            isProcessing.set(false)
        }
    }

    private fun handleQRSupervisor(result: String) {
        val url = result.removePrefix("myopiaapp://")
        val urlSplit = url.split("/")

        // A parameter that contains "/" changes the part count and may be rejected or misread.
        when(urlSplit.size) {
            2 -> {
                val action = urlSplit[0]
                val parameter = urlSplit[1]
                setSupervisionAction(action, parameter)
            }
            // For example, "A/B/1000/2000" yields action A, parameter B and a window from 1000 to
            // 2000.
            4 -> {
                val action = urlSplit[0]
                val parameter = urlSplit[1]
                // toLongOrNull gives null for text that is not a number, and that path reopens the
                // gate without a message.
                val startTimestamp = urlSplit[2].toLongOrNull()
                val endTimestamp = urlSplit[3].toLongOrNull()

                if (startTimestamp == null || endTimestamp == null) {
                    isProcessing.set(false)
                }
                else if (isQRStillValid(startTimestamp, endTimestamp)) {
                    setSupervisionAction(action, parameter)
                }
                else {
                    // Only this expired-window case shows a toast; the other supervisor rejections
                    // fail silently.
                    Toast.makeText(this, getString(R.string.qr_expired), Toast.LENGTH_SHORT).show()
                    isProcessing.set(false)
                }
            }
            else -> {
                isProcessing.set(false)
            }
        }
    }

    /**
     * Only UriActions.ADD_PROFILE triggers setSupervisor with the parameter; any other action
     * reopens the gate.
     */
    private fun setSupervisionAction(action: String, email: String) {
        when (action) {
            UriActions.ADD_PROFILE.action -> mViewModel.setSupervisor(email)
            else -> isProcessing.set(false)
        }
    }

    /**
     * Both bounds are inclusive and compared with currentTimeMillis, so they must be epoch
     * milliseconds. With start 1000 and end 2000, now values of 1000 and 2000 both pass.
     */
    private fun isQRStillValid(startTimestamp : Long, endTimestamp: Long) : Boolean {
        val now = System.currentTimeMillis()

        return startTimestamp <= now && endTimestamp >= now
    }

    override fun onResume() {
        super.onResume()
        // Paired with stopCamera in onPause, so the camera runs only while the activity is in the
        // foreground.
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).startCamera()
    }

    override fun onPause() {
        super.onPause()
        findViewById<QRCodeReaderView>(R.id.qrDecoderView).stopCamera()
    }

    /**
     * super is not called, so this activity is not finished. Instead the application type is reset
     * to NOT_DEFINED and AccessActivity is started on top.
     */
    override fun onBackPressed() {
        App.sharedPreferencesManager.applicationType = ApplicationType.NOT_DEFINED
        startActivity(Intent(this@BarScanActivity, AccessActivity::class.java))
    }

    /**
     * Connectivity changes do not affect this screen, so both callbacks do nothing.
     */
    override fun isConnected() {
        /* no_op */
    }

    override fun isDisconnected() {
        /* no_op */
    }
}
