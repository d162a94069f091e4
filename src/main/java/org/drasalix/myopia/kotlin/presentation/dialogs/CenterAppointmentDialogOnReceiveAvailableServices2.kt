package org.drasalix.myopia.kotlin.presentation.dialogs

import android.view.View

// Forwards a service item click to the dialog.
internal class CenterAppointmentDialogOnReceiveAvailableServices2(
    private val receiver: CenterAppointmentDialog
): (View) -> Unit {
    /**
     * Same forwarding as the other service listeners; the clicked view is passed unchanged.
     */
    override fun invoke(view: View) {
        receiver.onServiceItemClicked(view)
    }
}
