/*
 * Static helpers that read metadata from a URI and copy its content to a local file. getFileInfo
 * takes the name and size from a content-resolver query for content URIs, or from the path and
 * extension otherwise. It then builds a small preview bitmap for image and video types.
 * getDirectoryForMimeType maps a MIME type to a standard shared-storage directory name, and
 * FileCollector uses it together with copy and getFileInfo when saving.
 */
package com.privivex.app.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileUtils {
    companion object {

        /**
         * If openInputStream returns null, it returns without creating dstFile; an IOException is
         * printed and not rethrown, so the method returns normally either way.
         */
        fun copy(contentResolver: ContentResolver, srcUri: Uri, dstFile: File) {
            try {
                val inputStream = contentResolver.openInputStream(srcUri) ?: return
                val outputStream = FileOutputStream(dstFile)
                IOUtils.copy(inputStream, outputStream)
                inputStream.close()
                outputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Checks the type prefix: "image/png" gives Pictures, while "application/pdf" or an empty
         * type gives Documents on KitKat and later and Downloads before it.
         */
        fun getDirectoryForMimeType(mimeType: String): String {
            return when {
                mimeType.startsWith("image") -> Environment.DIRECTORY_PICTURES
                mimeType.startsWith("video") -> Environment.DIRECTORY_MOVIES
                mimeType.startsWith("audio") -> Environment.DIRECTORY_MUSIC
                else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) Environment.DIRECTORY_DOCUMENTS else Environment.DIRECTORY_DOWNLOADS
            }
        }

        fun getFileInfo(context: Context, uri: Uri): FileInfo {

            var mimeType = context.contentResolver.getType(uri) ?: ""

            var name = ""
            var size = 0L
            var preview: Bitmap? = null
            if (uri.scheme == "content") {
                // Reads only the first row; if a column is missing, getColumnIndex returns -1 and
                // the getter throws, which is caught, leaving the defaults (a name may be set
                // while size stays 0).
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (cursor.moveToFirst()) {
                        try {
                            name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                            size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                name = uri.lastPathSegment ?: ""
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast(".")) ?: ""
                val file = File(uri.path)
                // Size stays 0 unless the path is an existing regular file.
                if (file.exists() && file.isFile) {
                    size = file.length()
                }
            }

            if (mimeType.startsWith("image/")) {
                preview = getImagePreview(context.contentResolver.openInputStream(uri))
            } else if (mimeType.startsWith("video/")) {
                preview= getVideoPreview(context, uri)
            }
            return FileInfo(name, mimeType, size, preview)
        }

        private fun getImagePreview(inputStream: InputStream?): Bitmap? {
            // extractThumbnail centre-crops and scales to a THUMB_SIZE square.
            val image = BitmapFactory.decodeStream(inputStream)
            return ThumbnailUtils.extractThumbnail(image, THUMB_SIZE, THUMB_SIZE)
        }

        private fun getVideoPreview(context: Context, uri: Uri): Bitmap? {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(context, uri)
            return mediaMetadataRetriever.frameAtTime
        }

        /**
         * Uses integer division, so 1,572,864 bytes gives kBytes 1536 and mBytes 1.
         */
        fun getFileSize(size: Long): FileSize = FileSize(size, size/1024, size/1024/1024)

        /**
         * name and size stay "" and 0 when unknown; preview is null for types that are neither
         * image nor video.
         */
        data class FileInfo(val name : String, val mimeType: String, val size: Long, val preview: Bitmap?)
        data class FileSize(val bytes: Long, val kBytes: Long, val mBytes: Long)

        /**
         * Width and height in pixels of image thumbnails.
         */
        private const val THUMB_SIZE = 100
    }
}
