/*
 * Holds a clip's settings, text, files and links as a Parcelable data class in which every field
 * has a default, so it can be built empty and passed between Android components.
 */
package com.privivex.app.net.models

import android.os.Parcelable
import com.privivex.app.utils.StringUtils
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ClipData(
        var activeTab: Int = 0,
        var clipId: Int = 0,
        var maxFileSize: Int = 0,
        var maxFilesCount: Int = 0,

        var clipText: String = "",

        var clipFiles: MutableList<File> = mutableListOf(),
        var clipLinks: List<String> = emptyList(),
        var isPrivateMode: Int = 0,
        var ownerHash: String = ""
) : Parcelable {
    /**
     * Decodes the Base64 clipText on each access.
     */
    val decodedClipText: String get() {
       return StringUtils.decodeBase64(clipText)
    }
}
