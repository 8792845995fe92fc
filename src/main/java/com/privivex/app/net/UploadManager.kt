/*
 * Queues file uploads and starts them in arrival order while fewer than MAX_UPLOADING_FILES_COUNT
 * are counted as running. uploadFile builds the request with its callbacks, records it in both
 * lists and calls checkStack. Each success or error callback lowers the running count and calls
 * checkStack again to start the next queued upload. Listeners hear of progress, success and errors
 * that were not caused by a cancel.
 */
package com.privivex.app.net

import com.privivex.app.net.models.File
import java.io.InputStream

class UploadManager {

    companion object {
        const val MAX_UPLOADING_FILES_COUNT = 2
    }

    var uploadListener: UploadListener? = null
    /**
     * Every enqueued upload stays here until a cancel or an error removes it, and the status
     * getters filter it on each access.
     */
    private val files = mutableListOf<UploadModel>()

    /**
     * Holds requests that have not been executed yet, in FIFO order.
     */
    private val stack = mutableListOf<UploadModel>()
    private var currentUploadingFilesCnt = 0

    data class UploadModel(val file: File,
                           val request: ApiRequest<File>,
                           var canceled: Boolean)

    interface UploadListener {
        fun onFileUploaded(model: File, uploaded: File)
        fun onFileUploadError(model: File, error: Throwable)
        fun onFileUploadProgress(model: File, percent: Float)
    }

    val uploadedFiles : List<File> get() = files.filter { it.file.status == File.FileStatus.UPLOADED }.map { it.file }

    val uploadingFiles : List<File> get() = files.filter { it.file.status == File.FileStatus.UPLOADING }.map { it.file }

    fun uploadFile(stream: InputStream,
                   extension: String,
                   model: File) {
        // Declared before the request so the error lambda can read canceled, and assigned once the
        // request is built below.
        var uploadModel: UploadModel? = null


        uploadListener?.onFileUploadProgress(model, 0f)

        val request = Api.uploadFile(stream, model.fileTitle, extension)
                .success {
                    model.status = File.FileStatus.UPLOADED
                    uploadListener?.onFileUploaded(model, it)
                    currentUploadingFilesCnt--
                    checkStack()
                }
                .error {

                    // A cancelled upload is neither marked nor reported, but it still frees its
                    // running slot.
                    if(uploadModel?.canceled == false) {
                        model.status = File.FileStatus.ERROR_UPLOADING
                        files.removeAll {
                            it.file == model
                        }
                        uploadListener?.onFileUploadError(model, it)
                    }

                    currentUploadingFilesCnt--
                    checkStack()
                }
                .progress { uploadedLength, totalLength ->
                    val percent = uploadedLength / totalLength.toDouble() * 100
                    // For example, 512 of 2048 bytes gives 25.0.
                    model.process = percent.toFloat()
                    uploadListener?.onFileUploadProgress(model, percent.toFloat())
                }

        uploadModel = UploadModel(model, request, false)
        files.add(uploadModel)

        stack.add(uploadModel)

        checkStack()
    }



    // Starts the next queued upload while fewer than two uploads are running.
    private fun checkStack() {
        if(stack.isNotEmpty()) {
            if(currentUploadingFilesCnt < MAX_UPLOADING_FILES_COUNT) {
                stack.first().request.execute()
                stack.removeAt(0)
                currentUploadingFilesCnt++
            }
        }
    }

    fun cancel(model: File) {
        files.firstOrNull {
            it.file == model
        }?.apply {
            // Setting canceled lets the error callback skip reporting if the abort surfaces as an
            // error.
            request.abort()
            canceled = true
            files.remove(this)
            // Removing it from the queue keeps an upload that has not started from being executed
            // later.
            stack.remove(this)
        }
    }
}
