package org.drasalix.myopia.kotlin.core.extensions

import android.content.Context
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.drasalix.myopia.kotlin.core.ModelEntity
import org.drasalix.myopia.kotlin.domain.models.Field

/**
 * JSON
 */
inline fun <reified T : ModelEntity> String.fromJson(): T {
    // The anonymous TypeToken subclass keeps the full generic type of reified T for Gson.
    return Gson().fromJson<T>(this, object : TypeToken<T>() {}.type)
}

fun CoroutineScope.launchPeriodicAsync(
    repeatMillis: Long,
    action: () -> Unit
    ): Deferred<Unit> = this.async {
    // A repeatMillis of zero or less runs the action once rather than looping with no delay.
    if (repeatMillis > 0) {
        // isActive is checked before each run and delay is cancellable, so cancelling the Deferred
        // ends the loop.
        while (isActive) {
            action()
            delay(repeatMillis)
        }
    } else {
        action()
    }
}

fun Spinner.validateSpinnerSelection(firstNonSelectableItem: String): Boolean =
    if (selectedItem != null) {
        // Assumes every item is a Field. Any other type throws ClassCastException. A null
        // selection counts as not valid.
        val selected = (selectedItem as Field).name.toString()
        selected != firstNonSelectableItem
    } else {
        false
    }

/**
 * Handles the static replace/load of an existing child Fragment
 */
fun FragmentManager.loadFragment(func: FragmentTransaction.() -> FragmentTransaction) {
    // commit() is asynchronous and throws IllegalStateException after the host's state has been
    // saved.
    beginTransaction().func().commit()
}

/**
 * A helper function to navigate between controller objects
 * Takes fragment, tag title and an ID for the container view (this is the home container root ID)
 * Accepts a boolean for the purpose of refreshing a fragment
 */
fun FragmentManager.homeNavigationReplace(fragment: Fragment, tag: String, view: Int, replaceState: Boolean? = false) {

    // null is treated the same as false.
    if (replaceState == true) {
        loadFragment {
            replace(
                view,
                fragment,
                tag
            ).addToBackStack(tag)
        }
    } else {

        // Finds the fragment when navigating through the stack, or declaring the fragment immediately. Essentially using the fragment reference from navigation.
        val fragmentFound = findFragmentByTag(tag)

        // Reuses the instance already registered under tag and ignores the passed fragment. It
        // keeps its existing tag.
        if (fragmentFound != null) {
            loadFragment {
                replace(
                    view,
                    fragmentFound
                ).addToBackStack(tag)
            }
        } else {
            loadFragment {
                replace(
                    view,
                    fragment,
                    tag
                ).addToBackStack(tag)
            }
        }
    }

}

/**
 * Sets the replace target in the fragment manager instance
 */
fun FragmentManager.manageReplace(fragment: Fragment, tag: String, view: Int) {
    // We want an existing fragment if we can find one
    val fragmentFound = findFragmentByTag(tag)

    // Nothing is added to the back stack, so Back does not undo this replace.
    if (fragmentFound != null) {
        loadFragment {
            replace(
                view,
                fragmentFound
            )
        }
    } else {
        loadFragment {
            replace(
                view,
                fragment,
                tag
            )
        }
    }
}

/**
 * Generic list concatenation function.
 * Merges two lists.
 */
fun <T> merge(first: List<T>, second: List<T>): List<T> {
    // Returns a new list and leaves both inputs unchanged.
    val list = ArrayList<T>()
    list.addAll(first)
    list.addAll(second)
    return list
}

/**
 * Throws NullPointerException when the fragment is not attached to an activity.
 */
val Fragment.appContext: Context
    get() = this.activity?.applicationContext!!
