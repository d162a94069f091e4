/*
 * Adapts a Runnable to the status bar's dismissal callback, running it synchronously each time the
 * bar is dismissed.
 */
package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.ui.StatusBar

internal class StatusBarDismissListener(private val whatToDo: Runnable): StatusBar.UserInteractionInterface  {
    override fun onStatusBarDismissed() {
        whatToDo.run()
    }
}
