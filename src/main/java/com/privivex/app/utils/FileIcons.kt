/*
 * Maps a file extension to a drawable icon id, with a generic icon for any extension not listed;
 * matching is exact, so "PDF" gets the fallback.
 */
package com.privivex.app.utils

import com.privivex.app.R

class FileIcons {
    companion object {
        private val icons = mapOf(
            "zip" to R.drawable.zip_box,
            "pdf" to R.drawable.file_pdf,
            "doc" to R.drawable.file_document,
            "mp3" to R.drawable.file_music,
            "html" to R.drawable.language_html5)

        fun getIconForExtension(ext: String) : Int {
            return icons[ext] ?: R.drawable.file_other
        }
    }
}
