/*
 * Handles the response to one file deletion. It adds the deletion to a shared counter and shows a
 * toast once the count reaches the number of selected files. It then removes the file from the
 * list adapter and the clip data and rechecks file limits.
 */
package com.privivex.app.fragments

import android.widget.Toast
import com.privivex.app.R
import com.privivex.app.net.models.File
import java.util.concurrent.atomic.AtomicReference
import okhttp3.ResponseBody

class FileDeletedCallback(
    private val file: File,
    private val fragment: HomeFilesFragment,
    private val deletedCnt: AtomicReference<Int?>,
    private val selectedCnt: Int )
    : (ResponseBody) -> Unit {

    override fun invoke(it: ResponseBody) {

        // A null counter counts as zero; with 3 selected files the third callback raises it to 3
        // and triggers the toast.
        deletedCnt.set((deletedCnt.get() ?: 0) + 1)

        if (deletedCnt.get() == selectedCnt) {
            Toast.makeText(fragment.context, R.string.all_files_deleted, Toast.LENGTH_SHORT).show()
        }

        fragment.adapter.removeFile(file)

        fragment.clipData?.clipFiles?.remove(file)

        fragment.checkLimitedFiles()
    }
}
