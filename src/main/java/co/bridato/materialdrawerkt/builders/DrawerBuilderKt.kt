/*
 * Extension functions that build a drawer from an Activity or a Fragment, applying the caller's
 * setup block to a DrawerBuilderKt first.
 */
package co.bridato.materialdrawerkt.builders

import android.app.Activity
import androidx.fragment.app.Fragment
import com.mikepenz.materialdrawer.Drawer

fun Activity.drawer(setup: DrawerBuilderKt.() -> Unit = {}): Drawer =
        DrawerBuilderKt(this)
                .apply(setup)
                .build()

fun Fragment.drawer(setup: DrawerBuilderKt.() -> Unit = {}): Drawer {
    // Throws rather than building when the fragment has no activity to hand the builder.
    val parentActivity = lifecycleActivity
            ?: throw IllegalStateException("Fragment is not attached to an Activity")

    return DrawerBuilderKt(parentActivity)
            .apply(setup)
            .buildForFragment()
}
