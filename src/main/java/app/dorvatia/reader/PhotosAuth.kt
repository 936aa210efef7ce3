package app.dorvatia.reader

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.api.Scope

/// Wrapper over Google Identity Services' AuthorizationClient for the Photos Picker's read-only
/// scope. Call authorize(), start the returned PendingIntent if there's a consent screen to
/// show, and hand the resulting Intent back to fromConsentResult().
object PhotosAuth {
    sealed class Result {
        data class Token(val token: String) : Result()
        /// The consent screen has to be shown before a token exists — start this PendingIntent,
        /// then call fromConsentResult() with its Intent result.
        data class NeedConsent(val pendingIntent: PendingIntent) : Result()
        data class Failure(val message: String) : Result()
    }

    /**
     * cb runs once per call, from whichever Task listener fires.
     */
    fun authorize(activity: Activity, cb: (Result) -> Unit) {
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(PhotosPicker.SCOPE)))
            .build()
        Identity.getAuthorizationClient(activity).authorize(request)
            .addOnSuccessListener { result ->
                val accessToken = result.accessToken
                val pendingIntent = result.pendingIntent
                when {
                    // Consent is checked first, so a pending consent screen wins over any token in
                    // the same result.
                    result.hasResolution() && pendingIntent != null -> cb(Result.NeedConsent(pendingIntent))
                    accessToken != null -> cb(Result.Token(accessToken))
                    else -> cb(Result.Failure("Google returned neither a token nor a consent screen."))
                }
            }
            .addOnFailureListener { cb(Result.Failure(it.message ?: it.javaClass.simpleName)) }
    }

    /**
     * data may be null. Anything thrown while reading it becomes a Failure instead of propagating
     * to the caller.
     */
    fun fromConsentResult(activity: Activity, data: Intent?): Result = try {
        val result = Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)
        result.accessToken?.let { Result.Token(it) }
            ?: Result.Failure("The Google consent screen finished but no access token came back.")
    } catch (e: Exception) {
        // This falls back to the exception's class name when there is no message, so the Failure
        // text is never null.
        Result.Failure(e.message ?: e.javaClass.simpleName)
    }

    /// Revoke this app's Google Photos access.
    fun disconnect(activity: Activity, lastToken: String?, cb: (Boolean, String) -> Unit) {
        val client = Identity.getAuthorizationClient(activity)
        // The same scope as in authorize(), so the revoke targets that grant.
        val request = RevokeAccessRequest.builder()
            .setScopes(listOf(Scope(PhotosPicker.SCOPE)))
            .build()
        client.revokeAccess(request)
            .addOnSuccessListener {
                // Also drop the now-revoked token from the client's cache.
                if (lastToken != null) {
                    // The Task from clearToken is not awaited, so cb reports success before the
                    // cached token is cleared.
                    client.clearToken(ClearTokenRequest.builder().setToken(lastToken).build())
                    cb(true, "Google Photos access was revoked for this app. Photos already on this device were kept.")
                } else {
                    cb(true, "Google Photos access was revoked for this app.")
                }
            }
            .addOnFailureListener {
                // Revoke failures still return a readable message with the account-settings
                // alternative, rather than throwing.
                cb(false, "Could not revoke Google Photos access: ${it.message ?: it.javaClass.simpleName}. " +
                    "You can also remove the app's access in your Google Account settings.")
            }
    }
}
