/*
 * Serves ViewPager pages from an ordered list of fragment and title pairs that callers fill with
 * addFragment and empty with clearAll.
 */
package com.motorola.ptt.schedule.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page currently shown is resumed.
 */
class SchedulePagerAdapter(fragmentManager: FragmentManager):
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var fragmentList = ArrayList<Pair<Fragment, String>>()

    override fun getItem(position: Int): Fragment {
        return fragmentList[position].first
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): String {
        return fragmentList[position].second
    }

    fun addFragment(fragment: Fragment, title:String){
        fragmentList.add(Pair(fragment, title))
    }

    /**
     * Only the list is emptied; nothing here calls notifyDataSetChanged.
     */
    fun clearAll(){
        fragmentList.clear()
    }

    // Always recreate pages when the data set changes
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
