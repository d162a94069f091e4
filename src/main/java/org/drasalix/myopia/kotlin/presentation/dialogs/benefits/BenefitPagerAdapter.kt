/*
 * Feeds a ViewPager2 from a prebuilt list of slide fragments: the page count is the list size, and
 * each position returns the fragment already stored at that index rather than making a new one.
 */
package org.drasalix.myopia.kotlin.presentation.dialogs.benefits

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class BenefitPagerAdapter(val fragmentList: ArrayList<CenterBenefitsDialogSlide>,
                          fm: FragmentManager,
                          lifecycle: Lifecycle) : FragmentStateAdapter(fm, lifecycle) {

    override fun getItemCount(): Int {
        return fragmentList.size
    }

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    companion object {
        const val ARG_TAG = "benefitSlidePagerAdapter"
    }
}
