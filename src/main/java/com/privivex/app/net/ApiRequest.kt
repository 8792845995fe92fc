/*
 * Runs one prepared OkHttp request on the shared Api.client and posts its outcome to callbacks on
 * the main thread. Callers set success, error and progress before execute, since execute reads
 * onProgress to decide whether to wrap the body. Transport failures, non-2xx statuses, a missing
 * body and parser exceptions all reach the error callback, and a success still pending when abort
 * runs arrives as a "Canceled" error instead.
 */
package com.privivex.app.net

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.privivex.app.net.models.Error
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

class ApiRequest<T>(private val request: Request, private val parse: (ResponseBody) -> T) {

    private val handler = Handler(Looper.getMainLooper())
    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var onProgress: ((Long, Long) -> Unit)? = null

    @Volatile
    private var call: Call? = null

    @Volatile
    private var aborted = false

    fun success(callback: (T) -> Unit): ApiRequest<T> {
        onSuccess = callback
        return this
    }

    fun error(callback: (Throwable) -> Unit): ApiRequest<T> {
        onError = callback
        return this
    }

    fun progress(callback: (Long, Long) -> Unit): ApiRequest<T> {
        onProgress = callback
        return this
    }

    fun execute() {
        if (aborted) {
            deliverError(IOException("Canceled"))
            return
        }
        val body = request.body()
        // Only the request body is counted, so a request without a body, such as a download, never
        // calls progress.
        val actual = if (body != null && onProgress != null)
            request.newBuilder().method(request.method(), ProgressBody(body)).build()
        else
            request
        val newCall = Api.client.newCall(actual)
        call = newCall
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliverError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                handle(response)
            }
        })
        // Checked again after enqueue: an abort that ran between the first check and storing call
        // found no call to cancel.
        if (aborted) newCall.cancel()
    }

    fun abort() {
        aborted = true
        call?.cancel()
    }

    private fun handle(response: Response) {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            deliverError(errorOf(response))
            return
        }
        val result = try {
            parse(body)
        } catch (e: Exception) {
            // Closes the body after a parse failure, and wraps a non-IO exception so the error
            // callback gets an IOException.
            body.close()
            deliverError(if (e is IOException) e else IOException(e))
            return
        }
        handler.post {
            // Read on the main thread at delivery time, so an abort after parsing still wins; an
            // unread download body is closed because nothing will consume it.
            if (aborted) {
                if (result is ResponseBody) result.close()
                onError?.invoke(IOException("Canceled"))
            } else {
                onSuccess?.invoke(result)
            }
        }
    }

    private fun errorOf(response: Response): Error {
        val message = try {
            val text = response.body()?.string() ?: ""
            // A body like {"error":"Bad password"} gives "Bad password"; non-JSON, a missing field
            // or a read failure gives null, and the message becomes e.g. "HTTP 401".
            JsonParser.parseString(text).asJsonObject.get("error")?.asString
        } catch (e: Exception) {
            null
        }
        return Error(message ?: "HTTP ${response.code()}")
    }

    private fun deliverError(error: Throwable) {
        handler.post { onError?.invoke(error) }
    }

    private inner class ProgressBody(private val body: RequestBody) : RequestBody() {

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            var sent = 0L
            val counting = Okio.buffer(object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    sent += byteCount
                    // Copied into a val so each posted callback reports the count at its own
                    // write, not the later value of sent.
                    val now = sent
                    handler.post { onProgress?.invoke(now, total) }
                }
            })
            body.writeTo(counting)
            counting.flush()
        }
    }
}
