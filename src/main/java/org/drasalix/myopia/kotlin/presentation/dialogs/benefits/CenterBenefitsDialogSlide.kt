/*
 * Shows one slide of the benefits dialog, with an image, a title and a text chosen by a page
 * number. newInstance puts the page number into the fragment's arguments, onCreate reads it back
 * into pageId, and onViewCreated picks the matching image and strings once onCreateView has
 * inflated the layout. The arguments must be set before onCreate runs for the choice to take
 * effect.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs.benefits

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R

class CenterBenefitsDialogSlide : Fragment() {

    /**
     * Stays 1, the myopia page, when no arguments bundle is set; a bundle without the key gives 0,
     * the congratulations page, since getInt returns 0 for a missing key.
     */
    private var pageId: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pageId = it.getInt(KEY_PAGE_ID)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_center_benefits_slide, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the four page constants fill in the views; any other number leaves the layout's own
        // image and text in place. The views are looked up through this.view, which holds the view
        // that onCreateView returned.
        when (pageId) {
            BENEFITS_PAGE_CONGRATULATIONS -> {
                this.view!!.findViewById<ImageView>(R.id.iv_benefits_slide_image)?.setImageResource(R.mipmap.benefits_slider_congrats)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_title)?.text = getString(R.string.benefits_slide_congrats_title)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_text)?.text = getString(R.string.benefits_slide_congrats_text)
            }
            BENEFITS_PAGE_MYOPIA -> {
                this.view!!.findViewById<ImageView>(R.id.iv_benefits_slide_image)?.setImageResource(R.mipmap.benefits_slider_pandemic)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_title)?.text = getString(R.string.benefits_slide_myopia_title)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_text)?.text = getString(R.string.benefits_slide_myopia_text)
            }
            BENEFITS_PAGE_SUPERVISION -> {
                this.view!!.findViewById<ImageView>(R.id.iv_benefits_slide_image)?.setImageResource(R.mipmap.benefits_slider_supervision)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_title)?.text = getString(R.string.benefits_slide_supervision_title)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_text)?.text = getString(R.string.benefits_slide_supervision_text)
            }
            BENEFITS_PAGE_HABITS -> {
                this.view!!.findViewById<ImageView>(R.id.iv_benefits_slide_image)?.setImageResource(R.mipmap.benefits_slider_habits)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_title)?.text = getString(R.string.benefits_slide_habits_title)
                this.view!!.findViewById<TextView>(R.id.tv_benefits_slide_text)?.text = getString(R.string.benefits_slide_habits_text)
            }
        }
    }

    companion object {

        const val KEY_PAGE_ID = "pageId"

        const val BENEFITS_PAGE_CONGRATULATIONS = 0
        const val BENEFITS_PAGE_MYOPIA = 1
        const val BENEFITS_PAGE_SUPERVISION = 2
        const val BENEFITS_PAGE_HABITS = 3

        const val ARG_TAG = "centerBenefitsDialogSlide"

        /**
         * With 2, for example, the bundle stores 2 under "pageId", so the slide later shows the
         * supervision image and strings; with no argument the congratulations page is used.
         */
        fun newInstance(pageId: Int = BENEFITS_PAGE_CONGRATULATIONS) = CenterBenefitsDialogSlide().apply {
            arguments = Bundle().apply {
                putInt(KEY_PAGE_ID, pageId)
            }
        }
    }
}
