/*
 * Shows a dialog that streams one of three remote videos, chosen by the application type in its
 * arguments, and closes itself when the video ends or the close button is tapped. newInstance
 * stores the type in the arguments bundle. onViewCreated reads it into the companion-level
 * appType, attaches a MediaController to the VideoView and picks the URL through getMedia.
 * Playback starts only once the player reports it is prepared, and the progress bar stays visible
 * until then. onDismiss stops playback before the normal dismissal runs.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import org.drasalix.myopia.R
import org.drasalix.myopia.java.ui.ButtonCircular
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.ApplicationType

class VideoPlaybackDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_video_playback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The debug label is hidden and the spinner shown before any video work, so the user sees
        // a loading state until the prepared callback fires.
        requireView().findViewById<TextView>(R.id.tv_debug)?.hide()
        requireView().findViewById<ProgressBar>(R.id.pb_progress)?.show()

        // Without arguments, appType keeps its companion value. That value starts as PARENT and
        // otherwise holds whatever type an earlier dialog read.
        arguments?.let { bundle ->
            appType = bundle.getSerializable(ARG_APPLICATION_TYPE) as ApplicationType
        }

        // All player setup runs only while the fragment has an activity, which the MediaController
        // uses as its context.
        activity?.let { activity ->
            val mediaController = MediaController(activity)
            mediaController.setMediaPlayer(requireView().findViewById<VideoView>(R.id.vv_content))
            // Anchoring the controller to the VideoView places the playback controls over the
            // video.
            mediaController.setAnchorView(requireView().findViewById<VideoView>(R.id.vv_content))

            requireView().findViewById<VideoView>(R.id.vv_content)?.setMediaController(mediaController)

            super.onStart()

            // Any type other than YOUNG or CHILD, including PARENT, plays PARENT_URL.
            when (appType) {
                ApplicationType.YOUNG -> requireView().findViewById<VideoView>(R.id.vv_content)?.setVideoURI(getMedia(
                    YOUNG_URL
                )
                )
                ApplicationType.CHILD -> requireView().findViewById<VideoView>(R.id.vv_content)?.setVideoURI(getMedia(
                    CHILD_URL
                )
                )
                else -> {
                    requireView().findViewById<VideoView>(R.id.vv_content)?.setVideoURI(getMedia(
                        PARENT_URL))
                }
            }

            // Playback starts from the prepared callback rather than right after setVideoURI,
            // because the stream is prepared asynchronously. The spinner is hidden at that same
            // moment.
            requireView().findViewById<VideoView>(R.id.vv_content)?.setOnPreparedListener {
                requireView().findViewById<ProgressBar>(R.id.pb_progress)?.hide()
                requireView().findViewById<VideoView>(R.id.vv_content)?.start()
            }

            // Reaching the end of the video closes the dialog, which also runs onDismiss below.
            requireView().findViewById<VideoView>(R.id.vv_content)?.setOnCompletionListener {
                dismiss()
            }
        }

        requireView().findViewById<ButtonCircular>(R.id.bt_close)?.let {
            it.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Stopping playback here covers each dismiss call in this class as well as a dismissal by the
     * system.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onStop()
        requireView().findViewById<VideoView>(R.id.vv_content)?.let {
            it.stopPlayback()
        }
        super.onDismiss(dialog)
    }

    private fun getMedia(mediaName: String): Uri {
        return if (URLUtil.isValidUrl(mediaName)) {
            // media name is an external URL.
            Uri.parse(mediaName)
        } else {
            // not a valid URL: fall back to the test video.
            Uri.parse(TEST_2_URL)
        }
    }

    companion object {
        const val ARG_TAG = "videoPlaybackDialog"
        private const val ARG_APPLICATION_TYPE = "applicationType"


        /**
         * Because it lives in the companion, this value is shared by every instance of the dialog
         * and persists from one instance to the next.
         */
        private var appType = ApplicationType.PARENT

        /**
         * Builds the dialog with the type placed in a fresh arguments bundle under
         * ARG_APPLICATION_TYPE, which onViewCreated reads back.
         */
        fun newInstance(appType: ApplicationType, countryCode: String): VideoPlaybackDialog {
            val videoPlaybackDialog = VideoPlaybackDialog()

            val args = Bundle()
            args.putSerializable(ARG_APPLICATION_TYPE, appType)
            videoPlaybackDialog.arguments = args
            return videoPlaybackDialog
        }

        const val PARENT_URL = "https://contentsite.example/app/47d5a1448be92a9c34d9d200ed2167bca36a4b4a62fd0a6805918c9764d8e00cd269db5060d6a9880b07cb52242c2a216bd8638f569d91afde6cf67a036fd32da93e14c76bb01601475134/"
        const val YOUNG_URL = "https://contentsite.example/app/77d3a359919b600080ab69270eb18882901c5620e1bc33dea5452ebf56af5373c003b39c716e20998a35304bd8bd7fee4d7304a4a514fbca43ac667961d1385decfce01990171601475146/"
        const val CHILD_URL = "https://contentsite.example/app/dfdf5fcab8de7cf14bab4499e89ebb3e78324adf30e285cd4b6a3075b76e46b84bc52a98367bb4f3d9b3c626a14733871f2d7680d80292f74e7266476a74bb360407de555ca21601475123/"
        const val TEST_2_URL = "https://developers.google.com/training/images/tacoma_narrows.mp4"
    }
}
