// Stand-in for Google Identity Services' authorization API (com.google.android.gms.auth.api.identity),
// not on Maven Central: no Google account or network; a consent step is asked for once, the grant
// is kept in the app's SharedPreferences ("signin_standin"), and tokens are "standin-<UUID>".
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes.toList() }
        fun build() = AuthorizationRequest(scopes)
    }
    companion object { fun builder() = Builder() }
}

class RevokeAccessRequest private constructor(val scopes: List<Scope>) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        fun setScopes(scopes: List<Scope>) = apply { this.scopes = scopes.toList() }
        fun build() = RevokeAccessRequest(scopes)
    }
    companion object { fun builder() = Builder() }
}

class ClearTokenRequest private constructor(val token: String) {
    class Builder internal constructor() {
        private var token: String? = null
        fun setToken(token: String) = apply { this.token = token }
        fun build() = ClearTokenRequest(checkNotNull(token) { "token is required" })
    }
    companion object { fun builder() = Builder() }
}

/** Either a token, or (hasResolution) a consent screen to start before a token exists. */
class AuthorizationResult internal constructor(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution(): Boolean = pendingIntent != null
}

object Identity {
    fun getAuthorizationClient(activity: Activity): AuthorizationClient = AuthorizationClient(activity)
}

class AuthorizationClient internal constructor(private val activity: Activity) {
    private val prefs = activity.getSharedPreferences("signin_standin", Activity.MODE_PRIVATE)

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Tasks.call {
        require(request.requestedScopes.isNotEmpty()) { "No scopes requested" }
        if (prefs.getBoolean(GRANTED, false)) {
            // Once granted, every later request gets the saved token whatever scopes it names,
            // unlike the real client, which asks Google Play services for the requested scopes.
            AuthorizationResult(prefs.getString(TOKEN, null) ?: freshToken(), null)
        } else {
            val consent = Intent(CONSENT_ACTION).setPackage(activity.packageName)
            AuthorizationResult(null, PendingIntent.getActivity(activity, 0, consent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /** The answer from the consent screen: any Intent counts as consent. */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        // A null Intent fails with a plain Exception in this stub, whereas the real client throws
        // ApiException.
        if (data == null) throw Exception("The consent screen was closed without an answer.")
        prefs.edit().putBoolean(GRANTED, true).apply()
        return AuthorizationResult(freshToken(), null)
    }

    fun revokeAccess(request: RevokeAccessRequest): Task<Void?> = Tasks.call {
        require(request.scopes.isNotEmpty()) { "No scopes to revoke" }
        prefs.edit().remove(GRANTED).remove(TOKEN).apply()
        null
    }

    fun clearToken(request: ClearTokenRequest): Task<Void?> = Tasks.call {
        if (prefs.getString(TOKEN, null) == request.token) prefs.edit().remove(TOKEN).apply()
        null
    }

    private fun freshToken(): String =
        ("standin-" + UUID.randomUUID()).also { prefs.edit().putString(TOKEN, it).apply() }

    private companion object {
        const val GRANTED = "granted"
        const val TOKEN = "token"
        const val CONSENT_ACTION = "app.standin.signin.CONSENT"
    }
}
