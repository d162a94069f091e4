package org.drasalix.myopia

import android.os.Looper
import backend.BackendServer
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in, started in-process on a free port by the test host before each test's App
 * starts; the app's base URL points at it through the "backend.url" setting, and Parse's server
 * URL through "parse.url".
 */
object LocalBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also {
            System.setProperty("backend.url", it.baseUrl())
            System.setProperty("parse.url", it.baseUrl() + "parse/")
        }
    }

    fun start() = server

    /** Runs the main looper until the condition holds (use cases answer from the IO dispatcher). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
