/*
 * Models a file item passed between Android components as a Parcelable, keeping per-screen state
 * such as preview, selection, progress and status outside the parcel.
 */
package com.privivex.app.net.models

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcelable
import android.webkit.MimeTypeMap
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

/**
 * Only the five constructor strings go into the parcel; every body property returns to its default
 * after unparceling.
 */
@Parcelize
data class File(
    var fileId: String = "",
    var fileTitle: String = "",
    var fileThumb: String = "",
    var fileLink: String = "",
    var ownerHash: String = ""

) : Parcelable {

    @IgnoredOnParcel
    var previewBitmap: Bitmap? = null

    @IgnoredOnParcel
    var uri: Uri = Uri.EMPTY

    @IgnoredOnParcel
    var selected: Boolean = false

    @IgnoredOnParcel
    var process: Float = 0f

    enum class FileStatus {
        REMOTE,
        UPLOADED,
        SAVED,
        UPLOADING,
        DOWNLOADING,
        LIMITED_BY_COUNT,
        LIMITED_BY_SIZE,
        ERROR_UPLOADING,
        ERROR_DOWNLOADING
    }

    /**
     * Starts as REMOTE.
     */
    @IgnoredOnParcel
    var status: FileStatus = FileStatus.REMOTE

    // Falls back to the type guessed from the link's extension when none was set
    @IgnoredOnParcel
    var mimeType: String = ""
        get() = if (field.isNotEmpty())
            /**
             * A link ending in photo.jpg gives extension jpg and so image/jpeg; a link with no dot
             * passes the whole link, usually yielding an empty string.
             */
            field
        else
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(
                    fileLink
                        .substringAfterLast(".")
                ) ?: ""
}
