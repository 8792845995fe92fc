/*
 * Gathers a fixed set of URIs keyed by id and, once every expected id has arrived, copies them on
 * a background thread and then shares or saves them. Call prepareIds first and set
 * actionOnFilesCollected before the last appendFile, because the trigger fires inside appendFile.
 * copy picks a folder and a non-clashing name for each file and copies its bytes. When sharing, it
 * also swaps each map entry for a FileProvider URI. Afterwards the main looper either launches the
 * share intent through the fragment or shows a toast.
 */
package com.privivex.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.privivex.app.R
import java.io.File

class FileCollector(val context: Context, val fragment: Fragment) {

    /**
     * Source URIs by id; when sharing, copy overwrites each value with its copy's provider URI,
     * which share then sends.
     */
    private val files = mutableMapOf<String, Uri>()
    private val tmpFiles = mutableListOf<File>()
    private val originalNames = mutableMapOf<String, String>()
    /**
     * Expected ids; appendFile ignores unknown ids and does nothing while this is empty.
     */
    private val ids = mutableListOf<String>()

    var actionOnFilesCollected: ActionOnFilesCollect? = null

    /**
     * Starts a new batch; tmpFiles is not cleared here.
     */
    fun prepareIds(ids: List<String>) {
        this.files.clear()
        this.originalNames.clear()
        this.ids.clear()
        this.ids.addAll(ids)
    }

    fun appendFile(context: Context, id: String, file: Uri, name: String) {
        if (ids.isNotEmpty()) {
            if (ids.contains(id)) {
                files[id] = file
                originalNames[id] = name
            }
            // Map keys are unique, so a repeated id overwrites its entry rather than counting
            // twice; if ids itself holds a duplicate, such as [a, a], the sizes (1 vs 2) never
            // match. Once complete, each further append of a known id triggers copy again.
            if (files.size == ids.size) {
                // With no action set, the batch stays collected and nothing runs.
                actionOnFilesCollected?.let {
                    when (it) {
                        ActionOnFilesCollect.SHARE -> {
                            copy(context, true)
                        }
                        ActionOnFilesCollect.SAVE -> {
                            copy(context, false)
                        }
                    }
                }
            }
        }
    }

    private fun copy(context: Context, share: Boolean) {
        Thread {
            for ((id, file) in files.entries) {
                val fileInfo = FileUtils.getFileInfo(context, file)
                val externalPath = FileUtils.getDirectoryForMimeType(fileInfo.mimeType)
                val folder: File?
                if (share) {
                    folder = context.cacheDir
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        folder = Environment.getExternalStoragePublicDirectory(externalPath)
                    } else {
                        folder = context.getExternalFilesDir(externalPath)
                    }
                }
                // mkdir creates only the last directory level.
                if (folder != null && !folder.exists()) {
                    folder.mkdir()
                }
                // fileNameOf keeps only the last path segment, so a stored name with slashes
                // cannot place the copy outside folder.
                val rawName = fileNameOf(originalNames[id] ?: "no_name")
                // Both splits use the last dot; a name with no dot yields the whole name for each,
                // so a clash on "report" becomes "report-1.report".
                val ext = rawName.substringAfterLast(".")
                val baseName = rawName.substringBeforeLast(".")
                //cause name can be undefined
                val name = fileNameOf(originalNames[id] ?: "no_name")
                var dstFile = File(folder, name)
                // Counts up until a name is free: with "a.jpg" taken the copy becomes "a-1.jpg",
                // then "a-2.jpg".
                var i = 0
                while (dstFile.exists()) {
                    i++
                    dstFile = File(folder, "$baseName-$i.$ext")
                }
                FileUtils.copy(context.contentResolver, file, dstFile)
                tmpFiles.add(dstFile)
                // getUriForFile throws IllegalArgumentException if dstFile lies outside the paths
                // configured for the provider with this authority.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", dstFile)
                if (share) {
                    files[id] = uri
                } else {
                    // Hands saved copies to the media scanner so media apps can list them.
                    MediaScannerConnection.scanFile(
                        context, arrayOf(dstFile.toString()), null, null
                    )
                }
            }
            // UI calls need the main thread; posting after the loop runs them only after every
            // copy.
            Handler(Looper.getMainLooper()).post {
                if (share) {
                    share()
                } else {
                    Toast.makeText(context, context.getString(R.string.all_files_saved), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun share() {
        val intent = Intent()
        // Several files use ACTION_SEND_MULTIPLE with a URI list and a wildcard type; a single
        // file goes through singleShareIntent.
        if (files.size > 1) {
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.putExtra(Intent.EXTRA_STREAM, context.getString(R.string.share_with))
            val sendList = ArrayList<Uri>()
            sendList.addAll(files.values)
            intent.type = "*/*"
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendList)
        } else {
            singleShareIntent(intent, files.values.first())
        }
        // Lets the receiving app read the provider URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            fragment.startActivityForResult(intent, REQUEST_SHARE)
        }
        // if no activity handles the intent, retry with a generic type
        catch (ex: ActivityNotFoundException) {
            intent.type = "*/*"
            fragment.startActivityForResult(intent, REQUEST_SHARE)
        }
    }

    /**
     * Maps an empty name, "." or ".." to "no_name"; "dir/x.png" becomes "x.png".
     */
    private fun fileNameOf(name: String): String {
        val lastSegment = File(name).name
        return if (lastSegment.isEmpty() || lastSegment == "." || lastSegment == "..") "no_name" else lastSegment
    }

    private fun singleShareIntent(intent: Intent, file: Uri) {
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, file)
    }
    companion object {
        /**
         * Request code the fragment gets back in onActivityResult after sharing.
         */
        const val REQUEST_SHARE = 3
    }

    /**
     * Chooses what copy does once collection completes.
     */
    enum class ActionOnFilesCollect { SHARE, SAVE }
}
