package org.drasalix.myopia.kotlin.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.drasalix.myopia.java.utils.Utils

/**
 * A brief activity that sends its task to the back 3 s after each resume, or at once on a
 * "sendTransientActivityBack" broadcast.
 */
class DrasaLixTransientActivity : AppCompatActivity() {

    private lateinit var handler: Handler
    private lateinit var moveToBackRunnable: Runnable
    private lateinit var sendBackBroadcastReceiver: BroadcastReceiver

    companion object {
        const val KEY_ACTION = "drasaLixAction"
        const val STARTED_FROM_SERVICE = "startedFromDrasaLixService"
        /**
         * True only between onResume and onPause. It is shared by all instances.
         */
        var isVisibleOnScreen = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = Handler(Looper.getMainLooper())

        moveToBackRunnable = Runnable {
            moveBack()
        }

        sendBackBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.action?.let {
                    when (it) {
                        "sendTransientActivityBack" -> {
                            Utils.Log("Received KEY_SEND_TRANSIENT_ACTIVITY_BACK")
                            // Drops the pending timed move so moveBack does not run a second time.
                            handler.removeCallbacks(moveToBackRunnable)
                            moveBack()
                        }
                    }
                }

            }
        }

        val intentFilter = IntentFilter().apply {
            addAction("sendTransientActivityBack")
        }

        // Paired with unregisterReceiver in onDestroy, so the receiver stays active while the
        // activity is in the background too. From Android 13 a receiver of the app's own actions
        // must say it is not exported (required when targeting API 34); before that the app's own
        // signature permission keeps other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(sendBackBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(sendBackBroadcastReceiver, intentFilter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }

    override fun onResume() {
        super.onResume()
        Utils.Log("DrasaLixTransientActivity onResume()")

        isVisibleOnScreen = true

        intent.extras?.let { bundle ->
            Utils.Log("Bundle: ${bundle.getString(KEY_ACTION)}")

            when (bundle.getString(KEY_ACTION)) {
                STARTED_FROM_SERVICE -> {
                    // Sent only when the launch intent carries STARTED_FROM_SERVICE.
                    sendBroadcast(Intent("resumeCameraScreenOn"))

                }
                else -> Unit
            }
        }

        // Reposted on every resume.
        handler.postDelayed(moveToBackRunnable, 3000)

    }

    private fun moveBack() {
        moveTaskToBack(true)
        // Zeros suppress the transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onPause() {
        super.onPause()
        isVisibleOnScreen = false
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(sendBackBroadcastReceiver)
        isVisibleOnScreen = false
    }

}
