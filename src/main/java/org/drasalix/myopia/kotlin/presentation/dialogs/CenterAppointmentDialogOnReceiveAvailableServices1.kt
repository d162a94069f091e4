package org.drasalix.myopia.kotlin.presentation.dialogs

import android.view.View

// Forwards a service item click to the dialog.
internal class CenterAppointmentDialogOnReceiveAvailableServices1(
    private val receiver: CenterAppointmentDialog
): (View) -> Unit {
    /**
     * Hands over the clicked view itself so the dialog can tell items apart.
     */
    override fun invoke(view: View) {
        receiver.onServiceItemClicked(view)
    }
}
