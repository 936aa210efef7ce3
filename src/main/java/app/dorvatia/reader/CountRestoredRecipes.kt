package app.dorvatia.reader

import android.net.Uri
import android.util.Base64
import java.io.File
import org.json.JSONObject

/**
 * Restore a backup JSON {recipes, photos}: each recipe gets a fresh id and
 * timestamp and is written together with its photo. Returns how many recipes
 * were written, -1 if the file can't be read, -2 if it has no recipes array.
 */
internal fun MainActivity.countRestoredRecipes(uri: Uri): Int = try {
    val root = JSONObject(contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: return -1)
    val recipes = root.optJSONArray("recipes") ?: return -2
    val photos = root.optJSONObject("photos")
    val t = System.currentTimeMillis()
    for (i in 0 until recipes.length()) {
        val obj = recipes.getJSONObject(i)
        val r = RecipeJson.fromJson(obj)
        val oldId = r.id
        // With t = 1000, recipes get ids 1000, 1001, 1002, so ids stay distinct within one
        // restore.
        r.id = (t + i).toString()
        r.createdAt = t + i
        // Photos are keyed by the recipe's old id, so oldId is kept before the id is replaced.
        if (photos != null && photos.has(oldId)) {
            try {
                val bytes = Base64.decode(photos.getString(oldId), Base64.DEFAULT)
                File(recipePhotosDir(), "${r.id}.jpg").writeBytes(bytes)
                r.photoFile = "${r.id}.jpg"
            } catch (e: Exception) {
                // A bad photo must never block the recipe itself.
            }
        }
        writeRecipe(r)
    }
    // A recipe that throws mid-loop makes the whole call return -1, while earlier recipes stay
    // written.
    recipes.length()
} catch (e: Exception) {
    -1
}
