// Stand-in for the Privivex server, for running and testing the app on this machine.
// All state lives in memory; paths and JSON forms are the ones com.privivex.app.net.Api uses.
package com.privivex.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PrivivexServer(port: Int = 8642) {

    class User(val email: String, var password: String?) {
        var fbId: String? = null
        var privateMode = 0
        val subscriptions = mutableMapOf<String, Long>()
        val activeProducts: List<String>
            get() = ArrayList(subscriptions.filter { it.value > System.currentTimeMillis() }.keys)
        val isPremium: Boolean get() = activeProducts.isNotEmpty()
    }

    class StoredFile(val id: String, val name: String, val ext: String, val ownerHash: String, val link: String, val bytes: ByteArray)

    class Clip(val id: Int, val ownerHash: String) {
        var text = ""
        var activeTab = 0
        val files = mutableListOf<StoredFile>()
    }

    private class Answer(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private class ApiError(val status: Int, message: String) : Exception(message)

    val users = mutableMapOf<String, User>()
    val tokens = mutableMapOf<String, String>()
    val userClips = mutableMapOf<String, Clip>()
    val hashClips = mutableMapOf<String, Clip>()
    val files = mutableMapOf<String, StoredFile>()

    private val gson = Gson()
    private var lastClipId = 0
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/", HttpHandler { handle(it) })
        server.executor = executor
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val answer = try {
            val body = ex.requestBody.readBytes()
            synchronized(this) { route(ex, body) }
        } catch (e: ApiError) {
            fail(e.status, e.message ?: "Error")
        } catch (e: Exception) {
            fail(400, e.message ?: e.toString())
        }
        try {
            ex.responseHeaders.set("Content-Type", answer.type)
            ex.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1L else answer.body.size.toLong())
            if (answer.body.isNotEmpty()) ex.responseBody.write(answer.body)
        } catch (e: IOException) {
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, body: ByteArray): Answer {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod.uppercase()
        val hash = ex.requestHeaders.getFirst("X-Owner-Hash") ?: ""
        val user = tokens[ex.requestHeaders.getFirst("X-Token") ?: ""]?.let { users[it] }
        return when {
            method == "POST" && path == "/api/register" -> register(json(body))
            method == "POST" && path == "/api/login" -> login(json(body))
            method == "POST" && path == "/api/login/facebook" -> loginFacebook(json(body))
            method == "GET" && path == "/api/profile" -> profile(user)
            method == "GET" && path == "/api/clip" -> ok(clipJson(clipFor(user, hash), user))
            method == "POST" && path == "/api/clip/text" -> saveText(clipFor(user, hash), json(body))
            method == "POST" && path == "/api/files" -> upload(clipFor(user, hash), hash, ex, body)
            method == "DELETE" && path == "/api/files" -> deleteAll(clipFor(user, hash))
            method == "DELETE" && path.startsWith("/api/files/") -> deleteFile(clipFor(user, hash), path.removePrefix("/api/files/"))
            method == "GET" && path.startsWith("/files/") -> download(path.removePrefix("/files/"))
            method == "POST" && path == "/api/subscription" -> subscription(user, json(body))
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun register(req: JsonObject): Answer {
        val email = req.str("email")
        val password = req.str("password")
        if (email.isEmpty() || password.isEmpty()) throw ApiError(400, "E-mail and password are required")
        if (users.containsKey(email)) throw ApiError(400, "Username is already taken")
        users[email] = User(email, password)
        return ok(obj("success" to 1))
    }

    private fun login(req: JsonObject): Answer {
        val user = users[req.str("email")] ?: throw ApiError(404, "User not found")
        if (user.password != req.str("password")) throw ApiError(400, "Wrong password")
        return newToken(user)
    }

    private fun loginFacebook(req: JsonObject): Answer {
        val email = req.str("email")
        val id = req.str("id")
        if (email.isEmpty() || id.isEmpty()) throw ApiError(400, "Facebook e-mail and id are required")
        val user = users.getOrPut(email) { User(email, null) }
        if (user.fbId != null && user.fbId != id) throw ApiError(400, "This e-mail belongs to another Facebook account")
        user.fbId = id
        return newToken(user)
    }

    private fun newToken(user: User): Answer {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.email
        return ok(obj("token" to token))
    }

    private fun profile(user: User?): Answer {
        if (user == null) throw ApiError(401, "Unauthorized")
        return ok(obj(
            "email" to user.email,
            "storage_time" to (if (user.isPremium) 365 else 30),
            "is_private_mode" to user.privateMode,
            "active_products" to user.activeProducts
        ))
    }

    private fun clipFor(user: User?, hash: String): Clip =
        if (user != null) userClips.getOrPut(user.email) { Clip(++lastClipId, hash) }
        else hashClips.getOrPut(hash) { Clip(++lastClipId, hash) }

    private fun clipJson(clip: Clip, user: User?): Map<String, Any> {
        val premium = user?.isPremium == true
        return obj(
            "activeTab" to clip.activeTab,
            "clipId" to clip.id,
            "maxFileSize" to (if (premium) 0 else 10),
            "maxFilesCount" to (if (premium) 0 else 5),
            "clipText" to clip.text,
            "clipFiles" to clip.files.map { fileJson(it) },
            "clipLinks" to ArrayList<String>(),
            "isPrivateMode" to (user?.privateMode ?: 0),
            "ownerHash" to clip.ownerHash
        )
    }

    private fun fileJson(file: StoredFile): Map<String, Any> = obj(
        "fileId" to file.id,
        "fileTitle" to file.name,
        "fileThumb" to (if (file.ext.lowercase() in IMAGE_EXTENSIONS) file.link else ""),
        "fileLink" to file.link,
        "ownerHash" to file.ownerHash
    )

    private fun saveText(clip: Clip, req: JsonObject): Answer {
        clip.text = req.str("text")
        clip.activeTab = 0
        return ok(obj("success" to 1))
    }

    private fun upload(clip: Clip, hash: String, ex: HttpExchange, bytes: ByteArray): Answer {
        val query = query(ex.requestURI.rawQuery)
        val name = query["name"] ?: ""
        val given = (query["ext"] ?: "").trimStart('.')
        val ext = if (given.isNotEmpty()) given else name.substringAfterLast('.', "")
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val host = ex.requestHeaders.getFirst("Host") ?: "localhost:${server.address.port}"
        val file = StoredFile(id, name, ext, hash, "http://$host/files/$id.$ext", bytes)
        files[id] = file
        clip.files.add(file)
        clip.activeTab = 1
        return ok(fileJson(file))
    }

    private fun deleteFile(clip: Clip, id: String): Answer {
        val file = clip.files.firstOrNull { it.id == id } ?: throw ApiError(404, "File not found")
        clip.files.remove(file)
        files.remove(id)
        return Answer(200, "{}".toByteArray())
    }

    private fun deleteAll(clip: Clip): Answer {
        clip.files.forEach { files.remove(it.id) }
        clip.files.clear()
        return Answer(200, "{}".toByteArray())
    }

    private fun download(name: String): Answer {
        val file = files[name.substringBefore('.')] ?: throw ApiError(404, "File not found")
        return Answer(200, file.bytes, "application/octet-stream")
    }

    private fun subscription(user: User?, req: JsonObject): Answer {
        val productId = req.str("productId")
        if (productId.isEmpty()) throw ApiError(400, "Invalid purchase")
        val start = req.get("purchaseTime")?.asLong ?: 0L
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = start
        calendar.add(if (productId.endsWith("yearly")) Calendar.YEAR else Calendar.MONTH, 1)
        val expiry = calendar.timeInMillis
        user?.subscriptions?.put(productId, expiry)
        return ok(obj("startTimeMillis" to start, "expiryTimeMillis" to expiry, "paymentState" to 1))
    }

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun json(body: ByteArray): JsonObject {
        val element = JsonParser.parseString(String(body, Charsets.UTF_8))
        return if (element.isJsonObject) element.asJsonObject else JsonObject()
    }

    private fun JsonObject.str(key: String): String {
        val element = get(key)
        return if (element == null || element.isJsonNull) "" else element.asString
    }

    private fun obj(vararg pairs: Pair<String, Any>): Map<String, Any> = linkedMapOf(*pairs)

    private fun ok(value: Any) = Answer(200, gson.toJson(value).toByteArray(Charsets.UTF_8))

    private fun fail(status: Int, message: String) =
        Answer(status, gson.toJson(obj("error" to message)).toByteArray(Charsets.UTF_8))

    companion object {
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp")
    }
}
