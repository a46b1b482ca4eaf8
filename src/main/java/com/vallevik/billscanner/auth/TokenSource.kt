package com.vallevik.billscanner.auth

/** Supplies the bearer token for server calls. */
interface TokenSource {
    /** The current access token, or null when there is none. */
    suspend fun accessToken(): String?

    /** A fresh access token after the server refused the current one, or null when none can be had. */
    suspend fun refresh(): String?

    /** Ends the session this source holds. */
    suspend fun signOut()
}
