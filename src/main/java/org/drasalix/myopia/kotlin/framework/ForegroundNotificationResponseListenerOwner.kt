package org.drasalix.myopia.kotlin.framework

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Tracks whether a notification response still counts: always while in the foreground, and for 60
 * s after going to the background.
 */
class ForegroundNotificationResponseListenerOwner : LifecycleObserver,
    ForegroundOwner {

    companion object {
        const val maxTimeToResponseInMillis = 60000
    }

    private var appInBackground: Boolean = false
    private var currentBackgroundTime: Long = 0

    /**
     * Paused at t: true up to t+60000, false from t+60001 until the next resume.
     */
    override fun isOnRange(): Boolean =
        (System.currentTimeMillis() <= currentBackgroundTime + maxTimeToResponseInMillis && appInBackground) || !appInBackground


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    override fun onMoveToForeground() {
        appInBackground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    override fun onMoveToBackground() {
        appInBackground = true
        currentBackgroundTime = System.currentTimeMillis()
    }
}
