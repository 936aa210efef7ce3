package app.dorvatia.reader

import org.json.JSONObject

/** String map persisted as a JSON object under "uris"; a read is needed when the
 *  recorded reader version differs from the current one. Unparseable text yields
 *  an empty map. */
object ScanLedger {

    /**
     * A null recorded version never equals readerVersion, so it always needs a read.
     */
    fun needsRead(recordedVersion: String?, readerVersion: String): Boolean =
        recordedVersion != readerVersion

    fun serialize(map: Map<String, String>): String =
        JSONObject().put("uris", JSONObject(map)).toString()

    fun parse(text: String): Map<String, String> = try {
        // A missing or non-object "uris" gives an empty map, not an error.
        val o = JSONObject(text).optJSONObject("uris")
        LinkedHashMap<String, String>().apply {
            if (o != null) for (k in o.keys()) put(k, o.getString(k))
        }
    } catch (e: Exception) {
        LinkedHashMap()
    }
}
