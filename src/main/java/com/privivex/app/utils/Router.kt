/*
 * Swaps the container's fragment for the one Navigation gives for a route id. current takes the id
 * once getFragment returns, and the commit is allowed even after state is saved.
 */
package com.privivex.app.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class Router(private val containerId: Int, private val fragmentManager: FragmentManager, private val navigation: Navigation) {

    interface Navigation {
        fun getFragment(route: Int): Fragment
    }

    var current: Int = 0
        private set

    fun route(id: Int) {
        val fragment = navigation.getFragment(id)
        current = id
        fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .commitAllowingStateLoss()
    }
}
