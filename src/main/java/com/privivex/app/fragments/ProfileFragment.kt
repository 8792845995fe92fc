/*
 * Shows the email and active products of MainActivity's profile, refreshed each time the fragment
 * resumes, and sets the host's toolbar colours for this screen.
 */
package com.privivex.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.privivex.app.MainActivity
import com.privivex.app.R

class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Stops quietly when the fragment is not attached; a host of any other type would throw
        // ClassCastException at this cast.
        val mainActivity = activity as MainActivity? ?: return
        mainActivity.setToolbarColors(R.color.colorActionBarPrimaryDark, R.color.colorActionBarBackgroundDark)

        val profile = mainActivity.profile
        requireView().findViewById<TextView>(R.id.profileEmail).text =
                getString(R.string.profile_email, profile.email ?: "")
        // Products are joined with ", ", so [a, b] shows as "a, b" and an empty list shows
        // nothing.
        requireView().findViewById<TextView>(R.id.profileProducts).text =
                getString(R.string.profile_products, profile.activeProducts.joinToString())
    }
}
