/*
 * Adapts a Runnable into a StatusBar interaction listener that runs it each time the status bar is
 * dismissed.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.ui.StatusBar

internal class DismissStatusListener(private val whatToDo: Runnable) :
    StatusBar.UserInteractionInterface {

    override fun onStatusBarDismissed() {
        whatToDo.run()
    }
}
