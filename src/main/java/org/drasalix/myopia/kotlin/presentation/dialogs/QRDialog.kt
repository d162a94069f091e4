/*
 * Shows a dialog holding a QR code that encodes a hash supplied by the hosting activity. When the
 * view is created, it asks the host through OnHandleQRCall and repeats the request every 72
 * minutes; the host answers by calling setHash, which renders the bitmap. The last hash is saved
 * in the instance state and redrawn after recreation, so no new request is needed. A local
 * "user_login" broadcast closes the dialog. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import net.glxn.qrgen.android.QRCode

import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.Button
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.java.ui.UserAvatar
import org.drasalix.myopia.kotlin.core.extensions.bounce

class QRDialog : DialogFragment() {

    /**
     * Created in onViewCreated and restarted from its own onFinish, so it fires repeatedly until
     * cancelled.
     */
    private lateinit var mCountDownTimer: CountDownTimer
    private lateinit var receiver: BroadcastReceiver
    private var name: String? = null
    private var image: String? = null
    /**
     * Set only through setHash and restored from the saved state, so a recreated dialog can redraw
     * the last code.
     */
    private var hash: String? = null
    private var hasOwnDevice: Boolean? = null
    private var mListenerQR: OnHandleQRCall? = null
    private lateinit var type: TypeQR

    enum class TypeQR {
        SUPERVISOR,
        CHILD
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        name = arguments?.getString(ARG_NAME)
        image = arguments?.getString(ARG_IMAGE)
        // The cast fails if the argument is absent, so instances must be built with newInstance.
        type = arguments?.getSerializable(ARG_TYPE) as TypeQR
        hasOwnDevice = arguments?.getBoolean(ARG_SWITCH)
        if (savedInstanceState != null) {
            hash = savedInstanceState.getString(ARG_HASH)
        }
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth)

        // Dismisses only while a view exists; a broadcast that arrives with no view is ignored.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (view != null){
                    dismiss()
                }
            }
        }

        // Registered for the whole fragment lifetime, not the view lifetime; onDestroy is the
        // matching unregister.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter("user_login")) }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.dialog_generate_qr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Re-requests the QR code every 72 minutes
        mCountDownTimer = object : CountDownTimer(72 * 60 * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                mListenerQR?.handleQRCall(type)
                // Restarting here makes the timer a repeating interval rather than a one-shot.
                mCountDownTimer.start()
            }
        }
        mCountDownTimer.start()
        // Requests a code right away instead of waiting for the first 72-minute cycle; the host
        // replies via setHash.
        mListenerQR?.handleQRCall(type)
        view.findViewById<UserAvatar>(R.id.ua_avatar)?.setImageFromString(view.context, image)

        view.findViewById<Button>(R.id.bt_action)?.text = getString(R.string.share_app_link, name)

        val googlePlayUrl = getString(R.string.app_google_play_url)

        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, googlePlayUrl)
        sharingIntent.type = "text/plain"

        view.findViewById<Button>(R.id.bt_action)?.text = getString(R.string.share_app_link, name)

        view.findViewById<Button>(R.id.bt_action)?.setType(34)
        view.findViewById<Button>(R.id.bt_action)?.setOnClickListener {
            // Shares the store URL as plain text through the system chooser.
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_link, name)))
        }

        view.findViewById<Button>(R.id.bt_action)?.bounce(resources.displayMetrics, false)

        view.findViewById<ButtonCircular>(R.id.bt_close)?.setOnClickListener {
            cancelTimer()
            dismiss()
        }

        // Redraws a hash restored in onCreate, or one set before the view existed.
        hash?.let { setHash(it) }
    }

    /**
     * If the view does not exist yet, the hash is only stored and drawn later in onViewCreated.
     */
    fun setHash(hash: String) {
        this.hash = hash
        // Encodes the hash into a 256 x 256 bitmap.
        val myBitmap = QRCode.from(hash).withSize(HASH_IMAGE_SIZE, HASH_IMAGE_SIZE).bitmap()
        view?.findViewById<ImageView>(R.id.imgQR)?.setImageBitmap(myBitmap)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timer with the view so the host gets no requests while no view is shown.
        cancelTimer()
    }

    override fun onDestroy() {
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
        super.onDestroy()
    }

    private fun cancelTimer() {
        mCountDownTimer.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_HASH, hash)
    }

    /**
     * Activity needs to implement this interface so the events are send back
     */
    interface OnHandleQRCall {
        fun handleQRCall(typeQR: TypeQR)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host activity that does not implement the interface fails here with a clearer
            // message.
            mListenerQR = context as OnHandleQRCall?
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnHandleQRCall")
        }

    }

    companion object {

        private const val ARG_HASH = "argTag"
        private const val ARG_NAME = "argName"
        private const val ARG_IMAGE = "argImage"
        private const val ARG_TYPE = "argType"
        private const val ARG_SWITCH = "argSwitch"
        private const val HASH_IMAGE_SIZE = 256

        const val ARG_TAG = "QRDialog"

        /**
         * The dialog reads these arguments in onCreate; type must be set or onCreate fails.
         */
        fun newInstance(name: String? = null, image: String? = null, type: TypeQR, hasOwnDevice: Boolean): QRDialog {
            val qrDialog = QRDialog()
            val args = Bundle()
            args.putString(ARG_NAME, name)
            args.putString(ARG_IMAGE, image)
            args.putSerializable(ARG_TYPE, type)
            args.putBoolean(ARG_SWITCH, hasOwnDevice)
            qrDialog.arguments = args
            return qrDialog
        }
    }
}
