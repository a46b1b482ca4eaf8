package com.vallevik.billscanner.auth

import com.vallevik.billscanner.data.settings.ServerSettingsStore

/** The development token pasted into the server settings, sent as is. */
class DevTokenSource(private val settings: ServerSettingsStore) : TokenSource {

    override suspend fun accessToken(): String? = settings.settings.value.devToken?.takeIf { it.isNotBlank() }

    /** A pasted token cannot be renewed. */
    override suspend fun refresh(): String? = null

    /** Forgets the token. */
    override suspend fun signOut() = settings.save { it.copy(devToken = null) }
}
