package app.dorvatia.reader

import android.net.Uri
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a backup of all recipes, with their photos as Base64, to [uri].
 * Returns the number of recipes, or -1 on failure.
 */

internal fun writeBackupFile(
    activity: MainActivity,
    uri: Uri,
): Int =
    try {
        // Any exception while loading recipes, reading photos or writing makes the result -1; the
        // whole JSON is built in memory first.
        val recipes = activity.loadRecipes()
        val payload =
            JSONObject().apply {
                put("version", 2)
                put("recipes", JSONArray(recipes.map { RecipeJson.toJson(it) }))
                val photos = JSONObject()
                for (recipe in recipes) {
                    val photoFile = File(activity.recipePhotosDir(), "${recipe.id}.jpg")
                    // Recipes without a saved photo get no key in "photos", so a missing key means
                    // no photo.
                    if (photoFile.exists()) {
                        // NO_WRAP keeps each Base64 string on one line.
                        photos.put(
                            recipe.id,
                            Base64.encodeToString(photoFile.readBytes(), Base64.NO_WRAP),
                        )
                    }
                }
                put("photos", photos)
            }
        // No output stream means nothing can be written: that is a failure too.
        checkNotNull(activity.contentResolver.openOutputStream(uri)).use { it.write(payload.toString().toByteArray()) }
        recipes.size
    } catch (_: Exception) {
        -1
    }
