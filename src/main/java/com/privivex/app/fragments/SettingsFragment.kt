/*
 * Shows the storage time and private-mode state from MainActivity's profile, read again each time
 * the fragment resumes, and sets the host's toolbar colours for this screen.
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

class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Returns when the fragment is detached; a host that is not a MainActivity makes this cast
        // throw.
        val mainActivity = activity as MainActivity? ?: return
        mainActivity.setToolbarColors(R.color.colorActionBarPrimaryDark, R.color.colorActionBarBackgroundDark)

        val profile = mainActivity.profile
        requireView().findViewById<TextView>(R.id.settingsStorageTime).text =
                getString(R.string.settings_storage_time, profile.storageTime)
        requireView().findViewById<TextView>(R.id.settingsPrivateMode).text =
                getString(if (profile.isPrivateMode == 1) R.string.private_mode_on else R.string.private_mode_off)
    }
}
