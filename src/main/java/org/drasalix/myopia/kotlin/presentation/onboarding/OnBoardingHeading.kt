/*
 * Shows the onboarding heading, picking between a preview image and a text block according to the
 * ApplicationType passed through newInstance. onCreate reads the type from the Bundle, and
 * onViewCreated toggles the image view and the text layout accordingly. CHILD and YOUNG each get
 * their own preview, NOT_DEFINED gets the text, and every other type gets the parent preview.
 */
package org.drasalix.myopia.kotlin.presentation.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.core.extensions.hide
import org.drasalix.myopia.kotlin.core.extensions.lifecycleActivity
import org.drasalix.myopia.kotlin.core.extensions.show
import org.drasalix.myopia.kotlin.domain.models.ApplicationType

class OnBoardingHeading: Fragment() {

    /**
     * Stays NOT_DEFINED when no arguments are set, which produces the text-only heading.
     */
    private var appType: ApplicationType = ApplicationType.NOT_DEFINED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The non-null cast throws if the key is missing. newInstance always writes it.
            appType = it.getSerializable(ARG_APP_TYPE) as ApplicationType
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_onboarding_heading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If lifecycleActivity is null nothing is toggled, and the layout keeps its inflated
        // defaults.
        lifecycleActivity?.apply {
            when(appType) {
                ApplicationType.CHILD -> {

                    requireView().findViewById<ImageView>(R.id.iv_heading_image)?.show()

                    requireView().findViewById<ImageView>(R.id.iv_heading_image)?.setImageResource(
                        R.mipmap.video_preview_child
                    )

                    requireView().findViewById<LinearLayout>(R.id.ll_heading_text)?.hide()
                }
                ApplicationType.YOUNG -> {
                    requireView().findViewById<ImageView>(R.id.iv_heading_image)?.show()

                    requireView().findViewById<ImageView>(R.id.iv_heading_image)?.setImageResource(
                        R.mipmap.video_preview_young
                    )

                    requireView().findViewById<LinearLayout>(R.id.ll_heading_text)?.hide()
                }
                ApplicationType.NOT_DEFINED -> {
                    // This is the only branch that leaves the image hidden and the text block
                    // visible.
                    requireView().findViewById<ImageView>(R.id.iv_heading_image)?.hide()

                    requireView().findViewById<LinearLayout>(R.id.ll_heading_text)?.show()
                }
                else -> {
                    requireView().findViewById<ImageView>(R.id.iv_heading_image)?.show()

                    requireView().findViewById<ImageView>(R.id.iv_heading_image)?.setImageResource(
                        R.mipmap.video_preview_parent
                    )

                    requireView().findViewById<LinearLayout>(R.id.ll_heading_text)?.hide()
                }
            }
        }
    }

    companion object {
        private const val ARG_APP_TYPE = "appType"

        fun newInstance(appType: ApplicationType): Fragment =
            OnBoardingHeading().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_APP_TYPE, appType)
                }
            }
    }
}
