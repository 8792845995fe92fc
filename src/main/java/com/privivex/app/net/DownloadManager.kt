/*
 * Queues file downloads and starts them through checkEnqueue, which starts a waiting request only
 * while fewer than MAX_DOWNLOADS entries are running. Each DownloadModel entry is sorted into the
 * running or waiting view by its File's status and its isProcess flag. When a request succeeds, a
 * background thread streams the body to the target file and posts progress and completion to the
 * main thread. Both the success path and the error path end in checkEnqueue, so each finished
 * download can start the next waiting one. cancel rolls the File back to the status it had before
 * the download.
 */
package com.privivex.app.net

import android.os.Handler
import android.os.Looper
import com.privivex.app.net.models.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody

class DownloadManager {

    /**
     * oldStatus is the status from before downloadFile, which cancel restores. canceled stops the
     * error paths from overwriting that restored status.
     */
    data class DownloadModel(val model: File, val file: java.io.File, val request: ApiRequest<ResponseBody>,
                             val successStatus: File.FileStatus, val oldStatus: File.FileStatus, var canceled: Boolean,
                             var isProcess: Boolean)
    interface DownloadListener {
        fun onFileDownloadProgress(model: File, percent: Float)
        fun onFileDownloaded(model: File, target: java.io.File)
        fun onFileDownloadError(model: File, target: java.io.File, error: Throwable)
    }

    /**
     * Successful entries stay in this list, so the computed views below filter it by live status
     * on every read.
     */
    private val files: MutableList<DownloadModel> = ArrayList()

    var downloadListener: DownloadListener? = null

    val downloadedFiles: List<File> get() {
        return files.filter {file -> file.model.status == File.FileStatus.SAVED }.map { it.model }
    }
    val downloadingFiles: List<File> get() {
        return files.filter {file -> file.model.status == File.FileStatus.DOWNLOADING }.map { it.model }
    }
    private val processingFiles: List<DownloadModel> get() {
        return files.filter {file -> file.model.status == File.FileStatus.DOWNLOADING && file.isProcess }
    }
    private val enqueueFiles: List<DownloadModel> get() {
        return files.filter { file -> file.model.status == File.FileStatus.DOWNLOADING && !file.isProcess }
    }

    companion object {
        private const val MAX_DOWNLOADS = 2
    }

    fun downloadFile(model: File, target: java.io.File, successStatus: File.FileStatus) {
        // Declared before the request so the callbacks can capture it; it is assigned once the
        // request exists.
        var downloadModel: DownloadModel? = null
        val request = Api.downloadFile(model.fileLink)
            .success { responseBody ->
                Thread {
                    val inputStream: InputStream = responseBody.byteStream()
                    val data = ByteArray(8192)
                    var total: Long = 0
                    var count: Int
                    var outputStream: OutputStream? = null
                    val fileLength: Long = responseBody.contentLength()
                    val handler = Handler(Looper.getMainLooper())
                    try {
                        outputStream = FileOutputStream(target)
                        do {
                            count = inputStream.read(data)
                            if (count != -1) {
                                // The lambda reads the shared total when it runs on the main
                                // thread, not when it is posted. The shown percent can therefore
                                // already include later chunks.
                                handler.post {
                                    val percent = (total.toDouble() / fileLength * 100).toFloat()
                                    model.process = percent
                                    downloadListener?.onFileDownloadProgress(model, percent)
                                }
                                total += count.toLong()
                                outputStream.write(data, 0, count)
                            }
                        } while (count != -1)
                        // Setting isProcess false here frees the slot even when successStatus is
                        // still DOWNLOADING.
                        handler.post {
                            //Update uiThread
                            model.status = successStatus
                            downloadModel?.let {it.isProcess = false }
                            downloadListener?.onFileDownloaded(model, target)
                        }
                    } catch (e: Exception) {
                        // This runs on the background thread and drops the entry and the partial
                        // file before the error is reported.
                        files.removeAll { file -> file.file == target }
                        target.delete()
                        handler.post {
                            // After cancel, the File keeps its restored oldStatus instead of being
                            // marked as failed.
                            if (downloadModel?.canceled == false) model.status = File.FileStatus.ERROR_DOWNLOADING
                            downloadListener?.onFileDownloadError(model, target, e)
                        }
                    } finally {
                        inputStream.close()
                        outputStream?.close()
                    }
                    // Posted after the finally block, so the next queued download starts whether
                    // this one succeeded or failed.
                    handler.post { checkEnqueue() }
                }.start()
            }
            .error { error ->
                downloadModel?.let { it.isProcess = false }
                // A canceled download was already removed and rolled back by cancel, so only the
                // queue is rechecked.
                if (downloadModel?.canceled == false) {
                    files.removeAll { file -> file.file == target }
                    target.delete()
                    model.status = File.FileStatus.ERROR_DOWNLOADING
                    downloadListener?.onFileDownloadError(model, target, error)
                }
                checkEnqueue()
            }

        // oldStatus is captured before the next lines switch the File to DOWNLOADING.
        downloadModel = DownloadModel(model, target, request, successStatus, model.status, false, false)
        files.add(downloadModel)
        model.status = File.FileStatus.DOWNLOADING
        model.process = 0f
        downloadListener?.onFileDownloadProgress(model, 0f)
        // The request only runs if a slot is free; otherwise it waits until a running download
        // finishes.
        checkEnqueue()
    }

    private fun checkEnqueue() {
        // With two entries running, a call does nothing. When one finishes, the next call starts
        // the oldest waiting entry.
        if(this.processingFiles.size < MAX_DOWNLOADS) {
            enqueueFiles.firstOrNull()?.let {
                it.isProcess = true
                it.request.execute()
            }
        }
    }

    /**
     * Marks a file that is already local as saved without adding it to files, so downloadedFiles
     * does not list it.
     */
    fun addDownloadedFile(model: File, file: java.io.File) {
        model.fileLink = file.absolutePath
        model.status = File.FileStatus.SAVED
    }

    fun cancel(model: File) {
        // Only the first entry whose model equals the given one is canceled.
        files.firstOrNull { it.model == model }?.let {
            it.file.delete()
            it.request.abort()
            it.model.status = it.oldStatus
            it.canceled = true
            files.remove(it)
        }
    }
}
