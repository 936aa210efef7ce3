// Stand-in for the Google Photos Picker API, for runs on this machine: a small loopback HTTP
// server answering the calls that app.dorvatia.reader.PhotosPicker makes (sessions create, get
// and delete, mediaItems.list, and the "=d" bytes download). Opening a session's pickerUri picks
// every regular file of one local folder. Point the app at it with -Dphotospicker.base=<base>.
package standin.photospicker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.system.exitProcess

/**
 * Sessions live only in this process's memory and are never dropped when their expireTime passes,
 * while the real Picker API stops serving a session once it expires.
 */
class PickerServer(private val photosDir: File, private val pageSize: Int = 100, port: Int = 0) {

    private class Session(val id: String, val expireTime: String, @Volatile var picked: List<File>? = null)

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor = Executors.newFixedThreadPool(4)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val root = "http://127.0.0.1:${server.address.port}"

    /** What the client's BASE must be set to (system property "photospicker.base"). */
    val base: String = "$root/v1"

    fun start(): PickerServer {
        server.executor = executor
        server.createContext("/") { ex ->
            val reply = try {
                ex.requestBody.readBytes()
                handle(ex)
            } catch (e: IllegalArgumentException) {
                fail(400, "Bad request: ${e.message}")
            } catch (e: Exception) {
                fail(500, "Stand-in failure: $e")
            }
            try { respond(ex, reply) } finally { ex.close() }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod
        if (path.startsWith("/pick/") && method == "GET") return pick(path.removePrefix("/pick/"))
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        // Any non-blank bearer token is accepted here without being checked, whereas the real
        // Google API rejects a token it cannot verify with 401.
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return fail(401, "Request is missing a bearer token.")
        }
        return when {
            path == "/v1/sessions" && method == "POST" -> createSession()
            path.startsWith("/v1/sessions/") -> {
                val id = path.removePrefix("/v1/sessions/")
                when (method) {
                    "GET" -> sessions[id]?.let { json(200, sessionJson(it)) } ?: noSession()
                    "DELETE" -> sessions.remove(id)?.let { json(200, emptyMap<String, Any>()) } ?: noSession()
                    else -> fail(405, "Method not allowed.")
                }
            }
            path == "/v1/mediaItems" && method == "GET" -> listItems(query(ex.requestURI.rawQuery))
            path.startsWith("/media/") && path.endsWith("=d") && method == "GET" ->
                media(URLDecoder.decode(path.removePrefix("/media/").removeSuffix("=d"), "UTF-8"))
            else -> fail(404, "Not found.")
        }
    }

    private fun createSession(): Reply {
        val session = Session(UUID.randomUUID().toString(), Instant.now().plusSeconds(3600).toString())
        sessions[session.id] = session
        return json(200, sessionJson(session))
    }

    private fun sessionJson(s: Session): Map<String, Any> = mapOf(
        "id" to s.id,
        "pickerUri" to "$root/pick/${s.id}",
        "pollingConfig" to mapOf("pollInterval" to "0.5s", "timeoutIn" to "60s"),
        "expireTime" to s.expireTime,
        "mediaItemsSet" to (s.picked != null),
    )

    private fun pick(id: String): Reply {
        val session = sessions[id] ?: return noSession()
        val files = files()
        session.picked = files
        val page = "<!DOCTYPE html><html><body><p>Picked ${files.size} items.</p></body></html>"
        return Reply(200, page.toByteArray(), "text/html; charset=utf-8")
    }

    private fun listItems(params: Map<String, String>): Reply {
        val session = sessions[params["sessionId"] ?: ""] ?: return noSession()
        val picked = session.picked ?: return fail(400, "The user has not picked any items yet.")
        val token = params["pageToken"]
        val offset = if (token == null) 0 else token.toIntOrNull()?.takeIf { it in 1 until picked.size }
            ?: return fail(400, "Invalid page token.")
        val n = minOf(params["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: pageSize, pageSize)
        val end = minOf(offset + n, picked.size)
        val items = picked.subList(offset, end).map { f ->
            val (type, mime) = kindOf(f.name)
            val url = "$root/media/${URLEncoder.encode(f.name, "UTF-8")}"
            mapOf(
                "id" to UUID.nameUUIDFromBytes(f.name.toByteArray()).toString().replace("-", ""),
                "type" to type,
                "mediaFile" to mapOf("baseUrl" to url, "mimeType" to mime, "filename" to f.name),
            )
        }
        val body = mutableMapOf<String, Any>("mediaItems" to items)
        // The next-page token is just the decimal offset of the next item, where the real API
        // hands out opaque tokens.
        if (end < picked.size) body["nextPageToken"] = end.toString()
        return json(200, body)
    }

    private fun media(name: String): Reply {
        val file = files().firstOrNull { it.name == name } ?: return fail(404, "Media item not found.")
        return Reply(200, file.readBytes(), kindOf(name).second)
    }

    private fun files(): List<File> =
        (photosDir.listFiles() ?: emptyArray()).filter { it.isFile }.sortedBy { it.name }

    /** The item type and MIME type a file is served as, by its extension. */
    private fun kindOf(name: String): Pair<String, String> = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "PHOTO" to "image/jpeg"
        "png" -> "PHOTO" to "image/png"
        "webp" -> "PHOTO" to "image/webp"
        "heic" -> "PHOTO" to "image/heic"
        "mp4" -> "VIDEO" to "video/mp4"
        "mov" -> "VIDEO" to "video/quicktime"
        else -> "PHOTO" to "application/octet-stream"
    }

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = pair.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun noSession() = fail(404, "Session not found.")

    /**
     * Errors carry only code and message, without the status string that Google's JSON error
     * bodies also include.
     */
    private fun fail(code: Int, message: String) =
        json(code, mapOf("error" to mapOf("code" to code, "message" to message)))

    private fun json(code: Int, value: Any) = Reply(code, toJson(value).toByteArray())

    private fun toJson(v: Any?): String = when (v) {
        null -> "null"
        is Boolean, is Number -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { "${toJson("${it.key}")}:${toJson(it.value)}" }
        is List<*> -> v.joinToString(",", "[", "]") { toJson(it) }
        else -> v.toString()
            .map { c -> if (c == '"' || c == '\\' || c < ' ') "\\u%04x".format(c.code) else "$c" }
            .joinToString("", "\"", "\"")
    }

    private fun respond(ex: HttpExchange, reply: Reply) {
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
    }
}

/** Usage: PickerServerKt <photos folder> [port, default any free one] [page size, default 100]. */
fun main(args: Array<String>) {
    val dir = args.getOrNull(0)?.let(::File)
    if (dir == null || !dir.isDirectory) {
        System.err.println("usage: standin.photospicker.PickerServerKt <photos folder> [port] [page size]")
        exitProcess(2)
    }
    val server = PickerServer(dir, args.getOrNull(2)?.toInt() ?: 100, args.getOrNull(1)?.toInt() ?: 0).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Photos Picker stand-in for ${dir.absolutePath} at ${server.base}")
    println("-Dphotospicker.base=${server.base}")
    Thread.currentThread().join()
}
