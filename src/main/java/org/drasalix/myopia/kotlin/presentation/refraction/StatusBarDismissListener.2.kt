package org.drasalix.myopia.kotlin.presentation.refraction

import org.drasalix.myopia.java.ui.StatusBar

internal class StatusBarDismissListener(private val whatToDo: Runnable) : StatusBar.UserInteractionInterface {
    /**
     * whatToDo runs on whichever thread delivers the dismissal.
     */
    override fun onStatusBarDismissed() {
        whatToDo.run()
    }

}
