/*
 * Two QR screen states, each wrapping a single string payload.
 */
package org.drasalix.myopia.kotlin.presentation.qr

sealed class QRState {
    class ShowQRChild(val qrChild: String) : QRState()
    class ShowQRAttachSupervisor(val qrSupervisor: String) : QRState()
}
