/*
 * Converts a SavedRecipe to and from an org.json object, using the same keys in both directions,
 * three of them shortened from the field names ("yield", "photo", "unverified"); reading fills a
 * default for any absent key.
 */
package app.dorvatia.reader

import org.json.JSONArray
import org.json.JSONObject

/** JSON serialization for [SavedRecipe]. */
object RecipeJson {

    fun toJson(r: SavedRecipe): JSONObject = JSONObject().apply {
        put("id", r.id)
        put("name", r.name)
        put("category", r.category)
        put("ingredients", JSONArray(r.ingredients))
        put("steps", JSONArray(r.steps))
        put("yield", r.yieldText)
        put("createdAt", r.createdAt)
        put("photo", r.photoFile)
        put("sourceUri", r.sourceUri)
        put("sourceNote", r.sourceNote)
        put("unverified", r.unverifiedCount)
        put("notes", JSONArray(r.notes))
        put("missing", JSONArray(r.missing))
        put("readerVersion", r.readerVersion)
        put("ocrText", r.ocrText)
        put("transcription", r.transcription)
        put("readDiag", r.readDiag)
    }

    fun fromJson(o: JSONObject): SavedRecipe = SavedRecipe().apply {
        // An object without "id" gets the current epoch millis as its id, so two reads of the same
        // object can give different ids.
        id = o.optString("id", System.currentTimeMillis().toString())
        name = o.optString("name", "(untitled recipe)")
        category = o.optString("category", "Other")
        // A missing "ingredients" array gives length 0 and an empty range, so getJSONArray is only
        // reached when the array exists.
        ingredients = (0 until (o.optJSONArray("ingredients")?.length() ?: 0))
            .map { o.getJSONArray("ingredients").getString(it) }
        steps = (0 until (o.optJSONArray("steps")?.length() ?: 0))
            .map { o.getJSONArray("steps").getString(it) }
        yieldText = o.optString("yield", "")
        // An absent "createdAt" is stamped with the time of reading, not the time of saving.
        createdAt = o.optLong("createdAt", System.currentTimeMillis())
        photoFile = o.optString("photo", "")
        sourceUri = o.optString("sourceUri", "")
        sourceNote = o.optString("sourceNote", "")
        unverifiedCount = o.optInt("unverified", 0)
        notes = (0 until (o.optJSONArray("notes")?.length() ?: 0))
            .map { o.getJSONArray("notes").getString(it) }
        missing = (0 until (o.optJSONArray("missing")?.length() ?: 0))
            .map { o.getJSONArray("missing").getString(it) }
        // An empty version compared against the current reader version marks the recipe as read by
        // another build.
        readerVersion = o.optString("readerVersion", "")
        ocrText = o.optString("ocrText", "")
        transcription = o.optString("transcription", "")
        readDiag = o.optString("readDiag", "")
    }
}
