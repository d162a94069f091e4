package org.drasalix.myopia.kotlin.presentation.dialogs

import android.view.View

// Forwards a service item click to the dialog.
internal class CenterAppointmentDialogOnReceiveAvailableServices3(
    private val receiver: CenterAppointmentDialog
): (View) -> Unit {
    /**
     * Passes the click straight on; the dialog handles all item logic.
     */
    override fun invoke(view: View) {
        receiver.onServiceItemClicked(view)
    }
}
