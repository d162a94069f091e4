package org.drasalix.myopia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.drasalix.myopia.kotlin.presentation.access.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host here (README): creates the real App, starts the launcher activity,
 * follows the activities that it opens, and prints each screen's fragments and visible texts,
 * with a PNG of it in target/screens. Not part of the test suite: run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {

    @Test
    fun start() {
        println("backend stand-in at ${LocalBackend.start().baseUrl()}")
        var activity: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        for (step in 1..5) {
            LocalBackend.idleUntil { true }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            // Videos play to their end here (the splash video leads to the access screen).
            videos(activity.window.decorView).forEach { shadowOf(it).onCompletionListener?.onCompletion(null) }
            shadowOf(Looper.getMainLooper()).idle()
            show(step, activity)
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
    }

    private fun show(step: Int, activity: Activity) {
        println("== screen $step: ${activity.javaClass.simpleName}")
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach { println("   fragment ${it.javaClass.simpleName} (${it.tag})") }
        val root = activity.window.decorView
        texts(root).forEach { println("   text: $it") }
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$step-${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   picture: $file")
        } catch (e: Throwable) {
            println("   no picture: $e")
        }
    }

    private fun videos(view: View): List<VideoView> = when (view) {
        is VideoView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { videos(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
