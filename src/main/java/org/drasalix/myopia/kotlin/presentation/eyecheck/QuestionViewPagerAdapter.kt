package org.drasalix.myopia.kotlin.presentation.eyecheck

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class QuestionViewPagerAdapter(
    val fragmentList: ArrayList<QuestionViewPagerItem>,
    fm: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fm, lifecycle) {

    override fun getItemCount(): Int {
        return fragmentList.size
    }

    override fun createFragment(position: Int): Fragment {
        // Returns the instance held in fragmentList, so setDateOfBirthString reaches that same
        // object; the host puts the pager's restored pages in that list.
        return fragmentList[position]
    }

    /**
     * position must lie within fragmentList, or this throws IndexOutOfBoundsException.
     */
    fun setDateOfBirthString(position: Int, dob: String){
        fragmentList[position].setDateOfBirthString(dob)
    }

    companion object{
        const val ARG_TAG = "eyeCheckQuestionPagerAdapter"
    }
}
