/*
 * Blank fragment with no logic, returned by HomeFragment.getItem for unknown pager positions.
 */
package com.privivex.app.fragments

import androidx.fragment.app.Fragment

class EmptyFragment : Fragment() {

}
