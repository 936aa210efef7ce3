package app.dorvatia.reader

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Google Photos Picker API (photospicker.googleapis.com/v1) client: create a
 * session, send the user to the picker, poll until they finish, then pull the
 * base URLs of exactly what they chose so [downloadPhoto] can fetch them with
 * the same bearer token.
 *
 * Flow:
 *   1. sessions.create            -> Session(id, pickerUri, pollIntervalSec)
 *   2. [pickerUri opened; user selects; the client polls each `pollIntervalSec`]
 *   3. sessions.get               -> mediaItemsSet
 *   4. mediaItems.list (sessionId, paged) -> Picked items with baseUrl
 *   5. downloadPhoto(baseUrl)     -> raw bytes written to a local file
 *   6. sessions.delete            -> tidy up
 *
 * [listPicked] pages through `nextPageToken` rather than trusting a single
 * page. [PickedItem.isVideo] is surfaced so the caller can decide what to do
 * with videos.
 *
 * scope `…/auth/photospicker.mediaitems.readonly` only ever sees what was
 * explicitly picked in this session.
 *
 * All HTTP here is via [HttpURLConnection].
 */
object PhotosPicker {

    private val BASE: String get() = System.getProperty("photospicker.base") ?: "https://photospicker.googleapis.com/v1"
    /**
     * This scope only sees items picked in a session.
     */
    const val SCOPE = "https://www.googleapis.com/auth/photospicker.mediaitems.readonly"

    /** Poll interval used when `pollingConfig.pollInterval` is absent or
     * unparseable, in seconds. */
    const val DEFAULT_POLL_INTERVAL_SEC = 5.0

    /** Upper bound on the poll interval, in seconds. */
    const val MAX_POLL_INTERVAL_SEC = 30.0

    data class Session(
        val id: String,
        val pickerUri: String,
        /** Seconds between status checks, from `pollingConfig.pollInterval`. */
        val pollIntervalSec: Double,
        /** `pollingConfig.timeoutIn` in seconds, 0 if the field was absent. */
        val timeoutSec: Double,
        /** `expireTime` exactly as returned, kept opaque. */
        val expireTime: String,
        val mediaItemsSet: Boolean,
    )

    data class PickedItem(
        val id: String,
        /** The item's base URL; [photoDownloadUrl] appends `=d` to fetch the bytes. */
        val baseUrl: String,
        val mimeType: String,
        val filename: String,
        val isVideo: Boolean,
    )

    /** One page of mediaItems.list. [nextPageToken] is null on the final page. */
    data class PickedPage(val items: List<PickedItem>, val nextPageToken: String?)

    /**
     * A non-2xx response from the Picker surfaced as a typed error.
     *
     * @property httpCode the HTTP status of the failed response.
     */
    class ApiException(val httpCode: Int, message: String) : IOException(message)

    // ---- quoted duration ----------------------------------------------------

    /**
     * Parse a Google quoted-seconds duration like `"5s"` or `"2.5s"` into seconds.
     * Returns [fallback] for null or anything that isn't an `<number>s` form —
     * the Picker uses this shape for both `pollInterval` and `timeoutIn`, so this
     * one parser serves both.
     */
    fun parseDurationSeconds(s: String?, fallback: Double): Double {
        /**
         * optString gives "" for an absent field, and "" fails the "s" check, so an absent field
         * also yields fallback. "2.5s" gives 2.5, while "5", "s" and "abcs" give fallback.
         */
        val t = s?.trim() ?: return fallback
        if (!t.endsWith("s")) return fallback
        return t.dropLast(1).toDoubleOrNull() ?: fallback
    }

    // ---- pure parsing (JVM-unit-testable, no network) -----------------------

    /** Parse a [Session] out of a sessions.create / sessions.get response body. */
    fun parseSession(json: String): Session {
        val obj = JSONObject(json)
        val polling = obj.optJSONObject("pollingConfig")
        // The parsed interval is clamped to 0.5–30 seconds, so "0.1s" polls every 0.5 s and "60s"
        // every 30 s. A zero or negative interval can never reach the poll loop.
        val pollInterval =
            parseDurationSeconds(polling?.optString("pollInterval"), DEFAULT_POLL_INTERVAL_SEC)
                .coerceIn(0.5, MAX_POLL_INTERVAL_SEC)
        // A fallback of 0.0 keeps "no timeout given" apart from any real value.
        val timeout = parseDurationSeconds(polling?.optString("timeoutIn"), 0.0)
        return Session(
            id = obj.optString("id", ""),
            pickerUri = obj.optString("pickerUri", ""),
            pollIntervalSec = pollInterval,
            timeoutSec = timeout,
            expireTime = obj.optString("expireTime", ""),
            mediaItemsSet = obj.optBoolean("mediaItemsSet", false),
        )
    }

    /** Parse one page of mediaItems.list. An entry whose mediaFile is missing
     * or has no baseUrl is skipped rather than failing the whole page. */
    fun parsePickedPage(json: String): PickedPage {
        val obj = JSONObject(json)
        val arr = obj.optJSONArray("mediaItems")
        val items = mutableListOf<PickedItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, like those without a usable mediaFile.
                val item = arr.optJSONObject(i) ?: continue
                val file = item.optJSONObject("mediaFile") ?: continue
                val baseUrl = file.optString("baseUrl", "")
                if (baseUrl.isBlank()) continue
                items += PickedItem(
                    id = item.optString("id", ""),
                    baseUrl = baseUrl,
                    mimeType = file.optString("mimeType", ""),
                    filename = file.optString("filename", ""),
                    isVideo = item.optString("type", "") == "VIDEO",
                )
            }
        }
        // A blank or absent token becomes null, so an empty "nextPageToken" ends paging instead of
        // requesting a page with an empty token.
        val token = obj.optString("nextPageToken", "").takeIf { it.isNotBlank() }
        return PickedPage(items, token)
    }

    /** The bytes-download URL for a picked item: its `baseUrl` with `=d` appended. */
    fun photoDownloadUrl(baseUrl: String): String =
        baseUrl + "=d"

    /**
     * The local filename a picked photo is saved under: its Picker media item
     * `id` (with unsafe characters replaced by `-`) plus the MIME-appropriate
     * extension. Derived from the id rather than the original `filename` so two
     * different picks that share a filename ("IMG_1234.jpg") can't collide.
     */
    fun localFileName(item: PickedItem): String {
        // Every character other than a letter, digit, '-' or '_' becomes '-', so an id "a/b:c"
        // maps to "a-b-c" and cannot leave [dir].
        val safeId = item.id.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '-' }
            .joinToString("")
        val ext = when {
            // Matching is by substring, so "image/jpeg" gives "jpg" and "image/heic-sequence"
            // gives "heic". Any MIME type not listed falls through to "img".
            item.mimeType.contains("jpeg") || item.mimeType.contains("jpg") -> "jpg"
            item.mimeType.contains("png") -> "png"
            item.mimeType.contains("webp") -> "webp"
            item.mimeType.contains("heic") -> "heic"
            item.mimeType.contains("heif") -> "heif"
            else -> "img"
        }
        return "$safeId.$ext"
    }

    /** The file in [dir] that [item] is saved to. */
    fun localFileFor(dir: File, item: PickedItem): File =
        File(dir, localFileName(item))

    // ---- network ------------------------------------------------------------

    private fun open(url: String, method: String, token: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Accept", "application/json")
        c.connectTimeout = 20_000
        // Both timeouts are in milliseconds, 20 s to connect and 30 s per read.
        c.readTimeout = 30_000
        return c
    }

    private fun readBody(c: HttpURLConnection): String {
        val code = c.responseCode
        // A body that cannot be read becomes "", so the HTTP status is still reported below
        // instead of an I/O error hiding it.
        val text = try {
            // On a non-2xx response errorStream may be null, which yields an empty body here
            // rather than an exception.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
        } catch (_: Exception) { "" }
        if (code !in 200..299) {
            val apiMsg = try {
                // A non-JSON error body or one without error.message adds no suffix. The message
                // then reads just "Photos request failed (HTTP 403)".
                JSONObject(text).optJSONObject("error")?.optString("message", "") ?: ""
            } catch (_: Exception) { "" }
            throw ApiException(code, "Photos request failed (HTTP $code)" +
                if (apiMsg.isNotBlank()) ": $apiMsg" else "")
        }
        return text
    }

    /** sessions.create — an empty-bodied POST mints a new picker session. */
    fun createSession(token: String): Session {
        val c = open("$BASE/sessions", "POST", token)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // sessions.create takes a JSON body, so an explicit "{}" is written even though no fields
        // are set.
        c.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
        return parseSession(readBody(c))
    }

    /** sessions.get — poll how far along the user's selection is. */
    fun getSession(token: String, sessionId: String): Session =
        parseSession(readBody(open("$BASE/sessions/$sessionId", "GET", token)))

    /** mediaItems.list, one page at a time. */
    fun listPicked(token: String, sessionId: String, pageToken: String?): PickedPage {
        val base = "$BASE/mediaItems?sessionId=$sessionId&pageSize=100"
        val url = if (pageToken == null) base
            else base + "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8")
        return parsePickedPage(readBody(open(url, "GET", token)))
    }

    /**
     * Stream one picked photo's bytes into [dest]. The photo is only in place
     * once this returns without throwing.
     */
    fun downloadPhoto(item: PickedItem, token: String, dest: File) {
        // The download carries the same bearer token as the API calls.
        val c = open(photoDownloadUrl(item.baseUrl), "GET", token)
        // Photo bytes can take far longer than a JSON reply, so this raises the 30 s read timeout
        // set in open to 120 s.
        c.readTimeout = 120_000
        // The status is checked before any temp file exists, so a failed response leaves nothing
        // on disk.
        val code = c.responseCode
        if (code !in 200..299) {
            throw ApiException(code, "Photo download failed (HTTP $code) for ${item.filename}")
        }
        // Write to a sibling temp file first and only rename over `dest` once the
        // copy has fully drained, so a connection that dies mid-stream never
        // leaves a truncated file under the final name.
        val tmp = File(dest.parentFile, dest.name + ".tmp")
        try {
            tmp.outputStream().use { out -> c.inputStream.use { it.copyTo(out) } }
            if (!tmp.renameTo(dest)) {
                throw IOException("Could not move downloaded photo into place; " +
                    "nothing was saved for ${item.filename}")
            }
        } finally {
            // Only reached with the rename done (no-op: the source is gone) or a
            // failure before it (the partial file must not linger).
            if (tmp.exists()) tmp.delete()
        }
    }

    /**
     * sessions.delete — best-effort cleanup; never propagates failure.
     */
    fun deleteSession(token: String, sessionId: String) {
        try {
            val c = open("$BASE/sessions/$sessionId", "DELETE", token)
            // Reading responseCode is what actually sends the request. Without it the DELETE would
            // never go out.
            c.responseCode
            c.disconnect()
        } catch (_: Exception) { /* best-effort cleanup */ }
    }
}
