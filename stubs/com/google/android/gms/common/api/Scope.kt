// Stand-in for Google Play services' OAuth Scope (com.google.android.gms.common.api), not on
// Maven Central: just the scope's URI.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
