/*
 * Keeps a bottom navigation bar and a ViewPager in step: tapping a menu item moves the pager, and
 * swiping the pager selects the matching item and notifies the BottomPagerInterface. Pages, their
 * count and selection handling come from that interface, and page positions match menu item order.
 */
package com.privivex.app.utils

import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomPagerNavigator(
    private val bottomNavigation: BottomNavigationView,
    private val viewPager: ViewPager,
    fragmentManager: FragmentManager,
    private val bottomPagerInterface: BottomPagerInterface
) :
    ViewPager.OnPageChangeListener,
    BottomNavigationView.OnNavigationItemSelectedListener {

    private val itemsId: MutableList<Int> = mutableListOf()

    init {
        bottomNavigation.setOnNavigationItemSelectedListener(this)
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = HomePagerAdapter(fragmentManager)
        (0 until bottomNavigation.menu.size()).map(bottomNavigation.menu::getItem).forEach {
            itemsId.add(it.itemId)
        }
        // The first page is reported directly, since selection is otherwise only reported from
        // onPageSelected.
        bottomPagerInterface.onItemSelected(0)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        viewPager.currentItem = itemsId.indexOf(item.itemId)
        return true
    }

    fun setCurrentPage(position: Int) {
        viewPager.currentItem = position
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        // Needs position to be a valid menu index, so the menu must have at least as many items as
        // the pager has pages.
        val item = bottomNavigation.menu.getItem(position)
        bottomNavigation.selectedItemId = item.itemId
        bottomPagerInterface.onItemSelected(position)
    }

    interface BottomPagerInterface {
        fun getItem(position: Int): Fragment
        fun onItemSelected(position: Int)
        val itemCount: Int
    }

    /**
     * With resume-only-current behavior, only the visible page's fragment is resumed; fragments
     * are created through the interface.
     */
    inner class HomePagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(
            fragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
        override fun getItem(position: Int): Fragment {
            return bottomPagerInterface.getItem(position)
        }

        override fun getCount(): Int {
            return bottomPagerInterface.itemCount
        }
    }
}
