/*
 * Builds the requests the app sends to its backend and pairs each with a body parser in an
 * ApiRequest, which the caller then runs. Each path is resolved against baseUrl. The owner hash
 * and token headers are copied in when the request is built, not when it runs, so setOwnerHash and
 * setToken must come first. Bodies are parsed as JSON by the shared Gson, buffered in memory, or,
 * for downloads, returned unread.
 */
package com.privivex.app.net

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.privivex.app.net.models.ClipData
import com.privivex.app.net.models.File
import com.privivex.app.net.models.Login
import com.privivex.app.net.models.Profile
import com.privivex.app.net.models.Subscription
import com.privivex.app.utils.StringUtils
import java.io.InputStream
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.BufferedSink

object Api {

    var baseUrl = "http://localhost:8642/"

    /**
     * Empty means not set, and request() then leaves the header out.
     */
    private var hash = ""
    private var authToken = ""

    val ownerHash: String get() = hash

    val client = OkHttpClient()

    val gson: Gson = GsonBuilder()
        .setExclusionStrategies(object : ExclusionStrategy {
            // Skips fields whose declared type is an Android class, which keeps platform objects
            // out of the JSON.
            override fun shouldSkipField(f: FieldAttributes): Boolean = f.declaredClass.name.startsWith("android.")
            override fun shouldSkipClass(clazz: Class<*>): Boolean = false
        })
        .create()

    private val jsonType = MediaType.parse("application/json; charset=utf-8")

    /**
     * Reads the whole body into memory and wraps those bytes in a new body, so the result stays
     * readable after the connection is done.
     */
    private val buffered: (ResponseBody) -> ResponseBody = { body -> ResponseBody.create(body.contentType(), body.bytes()) }

    fun setOwnerHash(value: String?) {
        hash = value ?: ""
    }

    fun setToken(token: String?) {
        authToken = token ?: ""
    }

    fun getClipData(): ApiRequest<ClipData> =
        ApiRequest(request(url("api/clip")), parser(ClipData::class.java))

    fun saveText(text: String): ApiRequest<ResponseBody> =
        ApiRequest(post("api/clip/text", json("text" to StringUtils.encodeBase64(text))), buffered)

    fun uploadFile(stream: InputStream, name: String, ext: String): ApiRequest<File> {
        val target = url("api/files").newBuilder()
            .addQueryParameter("name", name)
            .addQueryParameter("ext", ext)
            .build()
        return ApiRequest(request(target, "POST", StreamBody(stream)), parser(File::class.java))
    }

    fun downloadFile(link: String): ApiRequest<ResponseBody> =
        ApiRequest(request(url(link))) { body: ResponseBody -> body }

    fun deleteFile(id: String): ApiRequest<ResponseBody> =
        ApiRequest(request(url("api/files").newBuilder().addPathSegment(id).build(), "DELETE"), buffered)

    fun deleteAllFiles(): ApiRequest<ResponseBody> =
        ApiRequest(request(url("api/files"), "DELETE"), buffered)

    fun login(email: String, password: String): ApiRequest<Login> =
        ApiRequest(post("api/login", json("email" to email, "password" to password)), parser(Login::class.java))

    fun register(email: String, password: String): ApiRequest<ResponseBody> =
        ApiRequest(post("api/register", json("email" to email, "password" to password)), buffered)

    fun loginFB(token: String, email: String, id: String): ApiRequest<Login> =
        ApiRequest(post("api/login/facebook", json("token" to token, "email" to email, "id" to id)), parser(Login::class.java))

    fun getProfile(): ApiRequest<Profile> =
        ApiRequest(request(url("api/profile")), parser(Profile::class.java))

    fun validateSubscription(purchaseJson: String): ApiRequest<Subscription> =
        ApiRequest(post("api/subscription", RequestBody.create(jsonType, purchaseJson)), parser(Subscription::class.java))

    private fun url(path: String): HttpUrl =
        HttpUrl.parse(baseUrl)?.resolve(path) ?: throw IllegalArgumentException("Bad url: $baseUrl $path")

    private fun request(url: HttpUrl, method: String = "GET", body: RequestBody? = null): Request {
        // OkHttp rejects a body on GET and a missing body on POST, so each caller must pair method
        // and body to match.
        val builder = Request.Builder().url(url).method(method, body)
        if (hash.isNotEmpty()) builder.header("X-Owner-Hash", hash)
        if (authToken.isNotEmpty()) builder.header("X-Token", authToken)
        return builder.build()
    }

    private fun post(path: String, body: RequestBody): Request = request(url(path), "POST", body)

    private fun json(vararg fields: Pair<String, String>): RequestBody {
        val obj = JsonObject()
        for ((key, value) in fields) obj.addProperty(key, value)
        return RequestBody.create(jsonType, obj.toString())
    }

    /**
     * string() reads the whole body and closes it; a parse failure throws, and ApiRequest.handle
     * reports it as an IOException.
     */
    private fun <T> parser(type: Class<T>): (ResponseBody) -> T = { body -> gson.fromJson(body.string(), type) }

    private class StreamBody(private val stream: InputStream) : RequestBody() {

        /**
         * Read fully and closed on the first call of contentLength or writeTo; keeping the bytes
         * lets writeTo send them again if OkHttp retries.
         */
        private val bytes: ByteArray by lazy { stream.use { it.readBytes() } }

        override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")

        override fun contentLength(): Long = bytes.size.toLong()

        override fun writeTo(sink: BufferedSink) {
            // Writes in 8192-byte slices: a 20000-byte file goes as 8192, 8192 and 3616.
            var offset = 0
            while (offset < bytes.size) {
                val count = minOf(8192, bytes.size - offset)
                sink.write(bytes, offset, count)
                offset += count
            }
        }
    }
}
