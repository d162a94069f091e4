/*
 * Feeds a ViewPager2 one OnBoardingFragment per OnBoarding item, built from that item's position,
 * title and description. Fragment state stays bound to the given FragmentManager and Lifecycle.
 */
package org.drasalix.myopia.kotlin.presentation.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import org.drasalix.myopia.kotlin.domain.models.OnBoarding
import org.drasalix.myopia.kotlin.presentation.onboarding.OnBoardingFragment

class OnBoardingContentAdapter(
    private val listItems: List<OnBoarding>,
    fm: FragmentManager,
    lifeCycle: Lifecycle
) : FragmentStateAdapter(fm, lifeCycle) {


    override fun getItemCount(): Int = listItems.size

    /**
     * The pager asks for fragments on demand, so each one is rebuilt from listItems instead of
     * being stored.
     */
    override fun createFragment(position: Int): Fragment {
        return OnBoardingFragment.newInstance(
            listItems[position].position,
            listItems[position].title,
            listItems[position].description
        )
    }
}
