/*
 * Scans a child's QR code with the camera and hands the decoded identity to the hosting
 * AccessActivity. Once the view exists, onViewCreated links the help button to a dialog that can
 * share the app's store link, then starts scanning. The reader view is built and attached on first
 * use and only restarted after that. Each decoded frame hides the help UI and must pass the
 * activity's shared isProcessing flag, so only one code at a time becomes a UserAccount passed to
 * childAccess.
 */
package org.drasalix.myopia.kotlin.presentation.access

import android.content.Intent
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.StyledDialog
import org.drasalix.myopia.kotlin.core.extensions.empty
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.UserAccount

class ChildQRFragment : Fragment(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Built on the first startQRScan call and kept, so later calls only restart its camera instead
     * of adding a second reader to the layout.
     */
    private var qrDecoderView: QRCodeReaderView? = null

    companion object {
        const val ARG_TAG = "childQRFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_child_qr_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView()
            .findViewById<ButtonCircular>(R.id.bt_qr_explanation)
            ?.setOnClickListener {
                // The dialog's second callback shares the app's store URL as plain text through
                // the system chooser; the first callback slot is null.
                StyledDialog(activity as? AccessActivity,
                    1,
                    null,
                    {
                        val url = getString(R.string.app_google_play_url)
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, url)
                        sendIntent.type = "text/plain"
                        startActivity(
                            Intent.createChooser(
                                sendIntent, getString(R.string.share_app_link, "DrasaLix")
                            )
                        )
                    },
                    getString(R.string.how_it_works),
                    getText(R.string.qr_scan_explanation_dialog_text),
                    getString(R.string.close),
                    getString(R.string.get_app))
            }
        // Scanning starts as soon as the view exists, because the reader is attached to a
        // placeholder inside the inflated layout.
        startQRScan()
    }

    private fun startQRScan() {
        showBarScanUI()
        qrDecoderView.let {
            if (it == null) {
                qrDecoderView = QRCodeReaderView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // requireView throws if the fragment has no view, so this attachment must run
                    // after onCreateView; the reader fills the placeholder.
                    requireView().findViewById<LinearLayout>(R.id.ll_qr_scan_placeholder)
                        .addView(this)
                    invalidate()
                    setOnQRCodeReadListener(this@ChildQRFragment)
                    setQRDecodingEnabled(true)
                    // Refocuses every 1000 ms while the torch and back camera are used for
                    // reading.
                    setAutofocusInterval(1000L)
                    setTorchEnabled(true)
                    setBackCamera()
                    (activity as? AccessActivity)?.hideLoader()
                    // The activity's loader is hidden just before the camera starts, so the
                    // preview takes its place.
                    startCamera()
                }
            } else if (it != null) {
                // On the reuse path, the existing reader only needs its camera started again.
                it.startCamera()
            }
        }
    }

    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {
        // Runs for every decoded frame, including frames the guard below ignores, and hides the
        // help button and instructions each time.
        hideBarScanUI()
        val access = activity as? AccessActivity
        val isProcessing = access?.isProcessing
        // compareAndSet(false, true) lets only one read through while the activity's flag is
        // clear. After a successful handoff the flag stays set, so later frames are dropped; bad
        // input resets it below.
        if (access != null && isProcessing?.compareAndSet(false, true) == true && text != null) {
            val codeSplits = text.split(".")
            if (codeSplits.size == 5 || codeSplits.size == 3) { //This is a vision app qr
                try {
                    // For "42.abc.xyz", both numeric ids become 42, "abc" is the seventh argument
                    // and "xyz" goes to childAccess. A non-numeric first part throws, and the
                    // catch clears the flag so another scan can be tried.
                    val mockChild = UserAccount(codeSplits[0].toInt(), codeSplits[0].toInt(),
                        String.empty(), String.empty(), String.empty(), String.empty(),
                        codeSplits[1], emptyList())
                    (activity as? AccessActivity)?.childAccess(mockChild, codeSplits[2])
                } catch (e: Exception) {
                    (activity as? AccessActivity)?.isProcessing!!.set(false)
                }
            } else {
                (activity as? AccessActivity)?.isProcessing!!.set(false)
            }
        }
    }

    private fun hideBarScanUI() {
        requireView().findViewById<ButtonCircular>(R.id.bt_qr_explanation)?.hide()
        requireView().findViewById<LinearLayout>(R.id.ll_instructions)?.hide()
    }

    /**
     * Shows again the help button and instructions that hideBarScanUI hides, each time scanning
     * starts.
     */
    private fun showBarScanUI() {
        requireView().findViewById<ButtonCircular>(R.id.bt_qr_explanation)?.show()
        requireView().findViewById<LinearLayout>(R.id.ll_instructions)?.show()
    }
}
