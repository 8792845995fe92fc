/*
 * Click handler that asks the hosting MainActivity for read access to external storage, passing a
 * callback to requestPermissions that opens the file chooser of the given HomeFilesFragment.
 */
package com.privivex.app.fragments

import android.Manifest
import android.view.MenuItem
import android.view.View
import com.privivex.app.MainActivity

class AddFileClickListener (
        private val item: MenuItem,
        private val fragment: HomeFilesFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // the file chooser is opened once storage access has been requested
        val activity = fragment.activity as MainActivity
        activity.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            fragment.showFileChooser()
        }
    }
}
